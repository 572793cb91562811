/*
 * Backs a member avatar screen with a StateFlow of MemberAvatarUiState, which starts from locally
 * cached avatar URLs and paths and then follows later profile updates. An entry check runs
 * MemberPreShowBootstrap once per ViewModel. uploadAvatarFromLocal may run it again when the
 * trusted-time gap exceeds two hours, then checks the token and the chosen file and posts the
 * bytes through CloudBaseService. On success the URL and path are saved to ProfileStore and the
 * app DataStore, and the replaced local file is removed; each failure that returns a message first
 * deletes the newly chosen file. Authentication failures go through forceLogoutWithBackup, which
 * resets the UI state with requireRelogin set.
 */
package com.dormerex.NewTuner.ui.settings

import android.app.Application
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dormerex.NewTuner.core.DeviceId
import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.auth.AuthCleanup
import com.dormerex.NewTuner.data.auth.BackupPref
import com.dormerex.NewTuner.data.auth.ProfileStore
import com.dormerex.NewTuner.data.auth.TokenStore
import com.dormerex.NewTuner.data.auth.VipRestoreGuard
import com.dormerex.NewTuner.data.getAppDataStore
import com.dormerex.NewTuner.data.remote.CloudBaseService
import com.dormerex.NewTuner.domain.bootstrap.MemberPreShowBootstrap
import com.dormerex.NewTuner.logging.AppLog
import com.dormerex.NewTuner.utils.TrustedTime
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import javax.net.ssl.SSLHandshakeException
import kotlin.LazyThreadSafetyMode
import kotlin.lazy
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import retrofit2.HttpException
import com.dormerex.NewTuner.ui.metronome.optNullableString

class MemberAvatarViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Every writer in this class replaces the whole state with copy(), so each field change keeps
     * the others unless forceLogoutWithBackup swaps in a fresh instance.
     */
    internal val _ui = MutableStateFlow(MemberAvatarUiState())
    val ui: StateFlow<MemberAvatarUiState> = _ui

    /** 保证 ensurePreBootstrapOnEnter 在本 ViewModel 内只触发一次 */
    @Volatile
    private var preBootstrapStarted: Boolean = false

    private val tokenStore: TokenStore by lazy(LazyThreadSafetyMode.NONE) {
        TokenStore(getApplication())
    }

    private val profileStore by lazy(LazyThreadSafetyMode.NONE) {
        ProfileStore.getInstance(getApplication())
    }

    init {
        val app = getApplication<Application>()
        // 先用本地缓存的成员头像、账号头像与本地头像路径填充界面
        viewModelScope.launch {
            // Reads a one-time snapshot; the member avatar URL takes precedence over the
            // account-level URL stored in preferences.
            val p = profileStore.readNow()
            val memberCached = p.member.avatarUrl
            // A DataStore read failure leaves prefs null, so both the account URL and the local
            // path fall back to null instead of failing the launch.
            val prefs = runCatching { app.getAppDataStore().data.first() }.getOrNull()
            val acctCached = prefs?.get(PrefKeys.ACCOUNT_AVATAR_URL)
            val path = prefs?.get(PrefKeys.AVATAR_LOCAL_PATH)
            val cachedUrl = memberCached ?: acctCached
            _ui.value = _ui.value.copy(
                loading = false,
                avatarRemoteUrl = cachedUrl,
                avatarLocalPath = path,
            )
        }
        viewModelScope.launch {
            // Applies only non-blank URLs that differ from the current one, so a profile update
            // that clears the avatar never blanks an already shown URL.
            profileStore.observe().collect { p ->
                val url = p.member.avatarUrl?.takeIf { it.isNotBlank() }
                if (url.isNullOrBlank()) return@collect
                // 同值不重复写入
                if (_ui.value.avatarRemoteUrl == url) return@collect
                _ui.value = _ui.value.copy(avatarRemoteUrl = url)
            }
        }
        // Runs in its own coroutine, so its collection does not block the two launches above.
        viewModelScope.launch { observeAvatarPreferences(app) }
    }

    /**
     * 首次进入时运行 [MemberPreShowBootstrap]，期间置 loading；
     * 结果中的错误信息写入 error，强制登出时同时置 requireRelogin。
     */
    fun ensurePreBootstrapOnEnter() {
        // The flag is set before the coroutine starts, so repeat calls return at once even while
        // the first run is still going or after it failed; only a new ViewModel instance runs it
        // again.
        if (preBootstrapStarted) return
        preBootstrapStarted = true
        viewModelScope.launch {
            _ui.value = _ui.value.copy(loading = true)
            val r = MemberPreShowBootstrap.run(getApplication())
            // Every result clears loading. Only ForceLogout also sets requireRelogin.
            when (r) {
                is MemberPreShowBootstrap.Result.Ok ->
                    _ui.value = _ui.value.copy(loading = false, error = r.firstError)
                is MemberPreShowBootstrap.Result.Error ->
                    _ui.value = _ui.value.copy(loading = false, error = r.message)
                is MemberPreShowBootstrap.Result.ForceLogout ->
                    _ui.value = _ui.value.copy(
                        loading = false,
                        error = r.reason,
                        requireRelogin = true
                    )
            }
        }
    }

    /**
     * Runs on the IO dispatcher and returns null on success or a short user-facing message on
     * failure. The steps run in a fixed order: an optional pre-bootstrap check, the token check,
     * the file read, then the upload. localFile is treated as the newly chosen avatar, and each
     * failure that returns a message deletes it.
     */
    suspend fun uploadAvatarFromLocal(localFile: File): String? = withContext(Dispatchers.IO) {

        // Removes only the new file; the previously shown local avatar stays untouched on failure.
        fun cleanupNewLocalOnFail() {
            deleteLocalAvatarFileIfExists(localFile.absolutePath)
        }

        // Separates Retrofit 401/403 exceptions, which also force a logout with backup, from all
        // other throwables, which only get a mapped message. Both branches clear uploading and
        // delete the new file.
        suspend fun handleUploadError(e: Throwable): String {
            return if (isAuth401or403(e)) {
                AppLog.w(
                    tag = "MemberAvatarVM",
                    opts = AppLog.Opts(throwable = e)
                ) { "md_avatar_auth_fail_throw" }

                // forceLogoutWithBackup replaces the whole UI state, so the copy below only
                // overrides error and uploading on that fresh state.
                forceLogoutWithBackup("上传头像认证失败")
                val msg = "登录已过期，请重新登录"
                _ui.value = _ui.value.copy(
                    uploading = false,
                    error = msg
                )
                cleanupNewLocalOnFail()
                msg
            } else {
                AppLog.w(
                    tag = "MemberAvatarVM",
                    opts = AppLog.Opts(throwable = e)
                ) { "md_avatar_upload_throw" }

                val msg = userMessageForThrowable(e)
                _ui.value = _ui.value.copy(
                    uploading = false,
                    error = msg
                )
                cleanupNewLocalOnFail()
                msg
            }
        }

        // The previous local path is captured here, before any UI update, because the success
        // branch overwrites avatarLocalPath and still needs the old value to delete the file it
        // replaces.
        val application = getApplication<Application>()
        // Previous local avatar path, replaced once the upload succeeds
        val avatarLocalPath = _ui.value.avatarLocalPath

        // 展示前置自检（按可信时间判断是否需要执行）
        val needPre = needsPreBootstrapByTrustedTime()
        // On ForceLogout requireRelogin is also set. On Error only a message is reported and the
        // session is kept.
        if (!needPre) {
            AppLog.d(
                tag = "MemberAvatarVM",
                opts = AppLog.Opts()
            ) { "md_avatar_pre_bootstrap_skip" }
        } else {
            AppLog.i(
                tag = "MemberAvatarVM",
                opts = AppLog.Opts()
            ) { "md_avatar_pre_bootstrap_enter" }

            // Runs only when the trusted-time gap exceeds two hours. Ok falls through to the token
            // check, and the other two results end the upload before any network call.
            val pre = MemberPreShowBootstrap.run(application)
            when (pre) {
                is MemberPreShowBootstrap.Result.ForceLogout -> {
                    AppLog.w(
                        tag = "MemberAvatarVM",
                        opts = AppLog.Opts()
                    ) { "md_avatar_pre_bootstrap_force_logout" }

                    // The reason is shown only if safeUserMessage accepts it; otherwise the fixed
                    // fallback text is used.
                    val msg = userMessageForBootstrap(pre.reason, fallback = "登录状态已失效，请重新登录")
                    _ui.value = _ui.value.copy(
                        uploading = false,
                        requireRelogin = true,
                        error = msg
                    )
                    cleanupNewLocalOnFail()
                    return@withContext msg
                }

                is MemberPreShowBootstrap.Result.Error -> {
                    AppLog.w(
                        tag = "MemberAvatarVM",
                        opts = AppLog.Opts()
                    ) { "md_avatar_pre_bootstrap_err" }

                    val msg = userMessageForBootstrap(pre.message, fallback = "环境校验失败，请稍后重试")
                    _ui.value = _ui.value.copy(
                        uploading = false,
                        error = msg
                    )
                    cleanupNewLocalOnFail()
                    return@withContext msg
                }

                is MemberPreShowBootstrap.Result.Ok -> {
                    AppLog.d(
                        tag = "MemberAvatarVM",
                        opts = AppLog.Opts()
                    ) { "md_avatar_pre_bootstrap_ok" }
                }
            }
        }

        // A failed token read is treated the same as a missing token.
        val token = runCatching { tokenStore.read() }.getOrNull()?.accessToken
        if (token.isNullOrBlank()) {
            cleanupNewLocalOnFail()
            forceLogoutWithBackup("未登录或登录已失效")

            // The UI already holds this text as error with requireRelogin set, because
            // forceLogoutWithBackup was given the same string.
            return@withContext "未登录或登录已失效"
        }

        // A read failure returns without changing the UI state, since uploading has not been
        // raised yet.
        val bytes = runCatching { localFile.readBytes() }.getOrElse { t ->
            AppLog.w(
                tag = "MemberAvatarVM",
                opts = AppLog.Opts(throwable = t)
            ) { "md_avatar_read_local_fail" }

            val msg = "读取头像文件失败，请重试"
            cleanupNewLocalOnFail()
            return@withContext msg
        }
        if (bytes.isEmpty()) {
            val msg = "头像文件为空，请重新选择"
            cleanupNewLocalOnFail()
            return@withContext msg
        }

        val deviceId = DeviceId.get(application)
        // The body is always labelled image/webp, whatever format the bytes hold.
        val body: RequestBody = bytes.toRequestBody("image/webp".toMediaTypeOrNull())

        // uploading is raised only after the local checks pass, so the token and file-read returns
        // above leave it untouched.
        _ui.value = _ui.value.copy(uploading = true, error = null)

        // Every branch inside returns, so an HTTP response never reaches code past this try.
        try {
            val resp = CloudBaseService.member.uploadAvatar(
                authorization = "Bearer $token",
                deviceId = deviceId,
                body = body
            )

            // A 2xx response counts as success only when ok is true and avatarUrl is non-blank. A
            // 2xx response with ok false or no URL takes the failure branch below.
            if (resp.isSuccessful) {
                val data = resp.body()
                val url = data?.avatarUrl

                return@withContext if (data?.ok == true && !url.isNullOrBlank()) {
                    // A failed profile merge is ignored. persistAvatarUrl and the local-path edit
                    // below are not wrapped, so an exception from them reaches the catch and
                    // handleUploadError.
                    runCatching { profileStore.mergeMember(avatarUrl = url) }
                    persistAvatarUrl(url)
                    application.getAppDataStore().edit { persistAvatarLocalPath(it, localFile.absolutePath) }

                    // Failures of the VIP restore and of the refresh flag are swallowed, so they
                    // cannot turn a finished upload into an error.
                    runCatching { VipRestoreGuard.maybeRestoreByVip(application, application.getAppDataStore()) }

                    runCatching { application.getAppDataStore().edit { setMemberNeedsRefresh(it, true) } }

                    // The old file is deleted only when it is a different path. Re-uploading from
                    // the same path would otherwise delete the file just saved.
                    if (!avatarLocalPath.isNullOrBlank() &&
                        avatarLocalPath != localFile.absolutePath
                    ) {
                        deleteLocalAvatarFileIfExists(avatarLocalPath)
                    }

                    _ui.value = _ui.value.copy(
                        uploading = false,
                        avatarLocalPath = localFile.absolutePath,
                        avatarRemoteUrl = url,
                        error = null
                    )

                    AppLog.i(
                        tag = "MemberAvatarVM",
                        opts = AppLog.Opts()
                    ) { "md_avatar_ok" }

                    null
                } else {
                    AppLog.w(
                        tag = "MemberAvatarVM",
                        opts = AppLog.Opts()
                    ) { "md_avatar_resp_not_ok" }

                    // The server's message is shown only if it passes safeUserMessage; otherwise
                    // the generic text is used.
                    val msg = safeUserMessage(data?.message) ?: "上传失败，请稍后重试"
                    _ui.value = _ui.value.copy(uploading = false, error = msg)
                    cleanupNewLocalOnFail()
                    msg
                }
            }

            // HTTP 401/403 sets requireRelogin. An auth error caught as an exception in
            // handleUploadError only sets error.
            if (resp.code() == 401 || resp.code() == 403) {
                // Unlike the exception path, error here keeps the reason text set by
                // forceLogoutWithBackup, while the caller receives the separate expired-login
                // message.
                AppLog.w(
                    tag = "MemberAvatarVM",
                    opts = AppLog.Opts()
                ) { "md_avatar_http_auth_fail_${resp.code()}" }

                cleanupNewLocalOnFail()
                forceLogoutWithBackup("上传头像认证失败")

                _ui.value = _ui.value.copy(uploading = false, requireRelogin = true)
                return@withContext "登录已过期，请重新登录"
            }

            // A failure to read the error body yields null, and then only the status-code mapping
            // supplies the message.
            val errBody: String? = runCatching { resp.errorBody()?.string() }.getOrNull()
            val serverMsg = extractServerMessageFromErrorBody(errBody)

            val msg = userMessageForHttpFailure(resp.code(), serverMsg)

            AppLog.w(
                tag = "MemberAvatarVM",
                opts = AppLog.Opts()
            ) { "md_avatar_http_fail_${resp.code()} hasServerMsg=${!serverMsg.isNullOrBlank()}" }

            _ui.value = _ui.value.copy(uploading = false, error = msg)
            cleanupNewLocalOnFail()
            return@withContext msg

        } catch (e: CancellationException) {
            // Rethrowing keeps coroutine cancellation working. Without this, the Throwable catch
            // below would swallow the cancellation and turn it into an upload error message.
            throw e
        } catch (e: Throwable) {
            return@withContext handleUploadError(e)
        }
    }


  companion object {
    /**
     * Used by logDecision. Its value matches the literal tag used elsewhere in this class, so both
     * logging helpers share the same AppLog per-key state.
     */
    private const val TAG = "MemberAvatarVM"
  }

  // Decides from the stored wall-clock value and a fresh trusted-time reading whether
  // the avatar needs pre-bootstrap; more than two hours between them means it does.
  private suspend fun needsPreBootstrapByTrustedTime(): Boolean {
    // Writes to AppLog under TAG with default options, honouring its enable, once,
    // every-nth, sampling, burst, min-interval and de-duplication rules.
    fun logDecision(level: AppLog.Level, message: () -> String) {
      // Mirrors logGated's checks in the same order; a message is dropped at the first check that
      // fails.
      val log = AppLog
      val opts = AppLog.Opts()
      val cfg = log.cfg
      if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled(TAG, level)) return
      val nowMs = System.currentTimeMillis()
      // With default Opts the key is "MemberAvatarVM:INFO" or a similar tag-and-level key, which
      // is shared with logGated's calls at the same level.
      val key = opts.key ?: "$TAG:${level.name}"
      val state = log.states.getOrPut(key) {
        AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(nowMs))
      }
      val onceKey = opts.onceKey
      if (onceKey != null && !AppLog.onceKeys.add(onceKey)) return
      val everyNth = opts.everyNth
      // maxOf guards against zero or negative values; with everyNth 3, only the 3rd, 6th and later
      // multiples pass.
      if (everyNth != null && state.counter.incrementAndGet() % maxOf(1, everyNth) != 0) return
      val sample = opts.sample ?: cfg.sampling[level]
      // Sampling is applied only for a rate between 0 and 1 inclusive; a value outside that range
      // disables it.
      if (sample != null && sample >= 0.0 && sample <= 1.0 &&
        ThreadLocalRandom.current().nextDouble() > sample
      ) return
      if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
        if (nowMs - state.windowStart.get() >= cfg.burstWindowMs) {
          state.windowStart.set(nowMs)
          state.tokens.set(cfg.burstAllow)
        }
        // Example with burstAllow 3: getAndDecrement returns 3, 2, 1 and then 0. At 0 the
        // increment restores the count to 0 and the message is suppressed until the window resets.
        if (state.tokens.getAndDecrement() <= 0) {
          state.tokens.incrementAndGet()
          state.suppressed.incrementAndGet()
          return
        }
      }
      val minIntervalMs = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
      if (minIntervalMs > 0L && nowMs - state.lastTs.get() < minIntervalMs) {
        state.suppressed.incrementAndGet()
      } else if (cfg.dedupWindowMs > 0L && nowMs - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
        val msg = message()
        if (msg == log.lastMsgMap[key]) {
          state.suppressed.incrementAndGet()
        } else {
          log.emitWithState(level, TAG, opts, nowMs, state, key, msg)
        }
      } else {
        log.emitWithState(level, TAG, opts, nowMs, state, key, message())
      }
    }

    val app = getApplication<Application>()
    val lastRealWall = runCatching {
      // The stored value is in seconds, which is why it is multiplied by 1000 below before being
      // compared with the millisecond reading.
      app.getAppDataStore().data.first()[PrefKeys.LAST_TRUSTED_WALLCLOCK_SEC]
    }.getOrNull()
    val now = runCatching { TrustedTime.refreshOnly(app) }.getOrNull()
    // When either value is missing, or reading it threw, the check is skipped and no pre-bootstrap
    // runs.
    if (lastRealWall == null || now == null) {
      logDecision(AppLog.Level.DEBUG) {
        "md_avatar_pre_t_skip base=${lastRealWall != null} now=${now != null}"
      }
      return false
    }
    // Example: stored 1,000 s and now 7,300,001 ms gives a span of 6,300,001 ms, which is below
    // 7,200,000, so need is false. Exactly two hours also gives false, because the comparison is
    // strict.
    val span = now - (lastRealWall * 1000L)
    val need = span > (2 * 60 * 60 * 1000L)
    logDecision(AppLog.Level.INFO) { "md_avatar_pre_t_decide need=$need span=$span" }
    return need
  }



    /**
     * 备份清理登出：
     * - 按 BackupPref 全部分组执行带备份的清理
     * - 无论清理成功与否，都显示登录弹框并带上原因
     */
    private suspend fun forceLogoutWithBackup(reason: String) {
        // Backs up every BackupPref group while clearing. A cleanup failure is only logged, and
        // the UI state is still replaced afterwards.
        try {
            val ctx = getApplication<Application>()
            val ds = ctx.getAppDataStore()
            // 备份集合：全部分组
            val checked = BackupPref.entries.toSet()
            AuthCleanup.clearAllWithBackup(ctx, ds, checked)
            // Logged only after clearAllWithBackup returns, so an exception there skips this line
            // and logs the failure instead.
            logGated(AppLog.Level.INFO, AppLog.Opts()) { "md_avatar_force_logout_cleanup_ok" }
        } catch (t: Throwable) {
            logGated(AppLog.Level.WARN, AppLog.Opts(throwable = t)) { "md_avatar_force_logout_cleanup_fail" }
        }
        // 显示登录弹框并提示原因
        _ui.value = MemberAvatarUiState(
            loading = false,
            error = reason,
            requireRelogin = true
        )
    }

    private fun isNetworkUnreachable(t: Throwable): Boolean {
        // Matches the same four network exception types that userMessageForThrowable treats as
        // specific cases.
        return t is java.net.UnknownHostException ||
                t is java.net.ConnectException ||
                t is java.net.SocketTimeoutException ||
                t is javax.net.ssl.SSLHandshakeException
    }


    private fun isAuth401or403(t: Throwable): Boolean {
        // Only Retrofit HttpException carries a status code here; any other throwable counts as
        // not an authentication failure.
        val http = t as? HttpException ?: return false
        val code = http.code()
        return code == 401 || code == 403
    }

    private suspend fun persistAvatarUrl(url: String) {
        val ctx = getApplication<Application>()
        // Delegates to the two-argument overload inside a single DataStore edit, then logs at
        // debug level.
        ctx.getAppDataStore().edit { ps ->
            persistAvatarUrl(ps, url)
        }
        logGated(AppLog.Level.DEBUG, AppLog.Opts()) { "md_avatar_ds_avatar_updated" }
    }

    // 按 AppLog 配置依次做开关、once、everyNth、采样、突发限流、最小间隔与去重判断后输出日志
    private inline fun logGated(level: AppLog.Level, opts: AppLog.Opts, message: () -> String) {
        val cfg = AppLog.cfg
        if (!cfg.enabled || level.pri < cfg.minLevel.pri ||
            !cfg.toggleProvider.enabled("MemberAvatarVM", level)
        ) return
        val now = System.currentTimeMillis()
        val key = opts.key ?: "MemberAvatarVM:${level.name}"
        val state = AppLog.states.getOrPut(key) {
            AppLog.KeyState(
                tokens = AtomicInteger(cfg.burstAllow),
                windowStart = AtomicLong(now)
            )
        }
        val onceKey = opts.onceKey
        // A onceKey that was already added blocks the message for the rest of the process, across
        // every key.
        if (onceKey != null && !AppLog.onceKeys.add(onceKey)) return
        val everyNth = opts.everyNth
        if (everyNth != null && state.counter.incrementAndGet() % maxOf(1, everyNth) != 0) return
        val sample = opts.sample ?: cfg.sampling[level]
        if (sample != null && sample >= 0.0 && sample <= 1.0 &&
            ThreadLocalRandom.current().nextDouble() > sample
        ) return
        if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
            if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                state.windowStart.set(now)
                state.tokens.set(cfg.burstAllow)
            }
            if (state.tokens.getAndDecrement() <= 0) {
                state.tokens.incrementAndGet()
                state.suppressed.incrementAndGet()
                return
            }
        }
        // A per-call minIntervalMs overrides the configured default; with either value at 0 or
        // below, interval limiting is off.
        val minIntervalMs = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
        if (minIntervalMs > 0L && now - state.lastTs.get() < minIntervalMs) {
            state.suppressed.incrementAndGet()
        } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
            val msg = message()
            if (msg == AppLog.lastMsgMap[key]) {
                state.suppressed.incrementAndGet()
            } else {
                AppLog.emitWithState(level, "MemberAvatarVM", opts, now, state, key, msg)
            }
        } else {
            AppLog.emitWithState(level, "MemberAvatarVM", opts, now, state, key, message())
        }
    }


    private fun deleteLocalAvatarFileIfExists(path: String?) {
        // Null or blank paths are ignored, so callers can pass a nullable UI path directly.
        if (path.isNullOrBlank()) return
        // File errors are caught and logged, so this helper never throws into the upload flow.
        runCatching {
            val f = File(path)
            if (!f.exists()) {
                AppLog.d("MemberAvatarVM", opts = AppLog.Opts()) { "md_avatar_local_delete_skip_missing path=$path" }
                return@runCatching
            }
            // A false result from delete is only logged, not retried.
            val ok = f.delete()
            AppLog.d("MemberAvatarVM", opts = AppLog.Opts()) { "md_avatar_local_delete path=$path ok=$ok" }
        }.onFailure {
            AppLog.w("MemberAvatarVM", opts = AppLog.Opts(
                throwable = it
            )) { "md_avatar_local_delete_fail path=$path" }
        }
    }


    /**
     * Returns the trimmed text only if it looks safe to show. Null or blank input, more than 80
     * characters, any listed word in any case, or a "://" gives null. Example: "Server timeout"
     * fails on "timeout", while a short plain sentence passes.
     */
    private fun safeUserMessage(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        val s = raw.trim()

        // 太长通常是异常栈/原始报错：一律不兜底
        if (s.length > 80) return null

        // 必须不包含敏感技术词
        val bad = listOf(
            "exception", "throwable", "stack", "trace", "java.", "kotlin.",
            "okhttp", "retrofit",
            // DNS / host resolution (avoid leaking host/IP literals)
            "unknownhost", "unable to resolve host", "no address associated with hostname", "dns",
            "handshake", "ssl", "timeout", "timed out",
            "failed to connect", "connection refused",
            "http", "https", "code=", "status", "502", "503", "504"
        )
        // The check uses lowercase text, but the original trimmed string is what gets returned.
        val low = s.lowercase()
        if (bad.any { low.contains(it) }) return null

        // 出现 URL 也不兜底
        if (s.contains("://")) return null

        return s
    }

    /**
     * Tries three sources in order and returns the first that safeUserMessage accepts: the parsed
     * JSON fields, a regex match, and finally the raw body.
     */
    private fun extractServerMessageFromErrorBody(errorBody: String?): String? {
        if (errorBody.isNullOrBlank()) return null

        // 1) 优先解析 JSON: {"message":"..."}/{"msg":"..."}/{"error":"..."}
        val parsed = runCatching {
            val o = JSONObject(errorBody)
            val m = o.optNullableString("message")?.ifBlank { null }
            val msg = o.optNullableString("msg")?.ifBlank { null }
            val err = o.optNullableString("error")?.ifBlank { null }
            // Priority is message, then msg, then error, and a blank field counts as absent.
            m ?: msg ?: err
        }.getOrNull()
        safeUserMessage(parsed)?.let { return it }

        // 2) 宽松兜底：从非 JSON/半截 body 中抽取 "message": "xxx"
        val regexVal = Regex("\"(message|msg|error)\"\\s*:\\s*\"([^\"]+)\"")
        // This catches truncated or non-JSON bodies: for {"msg":"X" with no closing brace, JSON
        // parsing fails but the regex still yields X. The value stops at the first quote
        // character.
        val match = regexVal.find(errorBody)
        val extracted = match?.groupValues?.getOrNull(2)
        safeUserMessage(extracted)?.let { return it }

        // 3) 再兜底：如果 body 本身就是一句短消息（非 JSON）也允许
        return safeUserMessage(errorBody)
    }

    private fun userMessageForHttpFailure(code: Int, serverSafeMsg: String?): String {
        // A server message that passed the safety filter always wins over the status-code mapping.
        if (!serverSafeMsg.isNullOrBlank()) return serverSafeMsg

        // Example: a 503 with no usable server message falls through to the 500..599 branch; an
        // unlisted code such as 418 gets the generic text.
        return when (code) {
            401, 403 -> "登录已过期，请重新登录"
            404, 405 -> "服务暂不可用，请稍后重试"
            408 -> "请求超时，请稍后重试"
            413 -> "头像文件过大，请选择更小的图片"
            415 -> "图片格式不支持，请重新选择"
            422 -> "头像图片不符合要求，请重新选择"
            400 -> "请求参数有误，请重新选择头像后再试"
            429 -> "操作太频繁，请稍后再试"
            in 500..599 -> "服务器开小差了，请稍后重试"
            else -> "上传失败，请稍后重试"
        }
    }

    private fun userMessageForThrowable(t: Throwable): String {
        // The four specific types are all IOException subclasses, so they must come before the
        // IOException branch, or they would get the generic network message.
        return when (t) {
            is UnknownHostException,
            is ConnectException -> "网络不可用，请检查网络连接"

            is SocketTimeoutException -> "网络连接超时，请稍后重试"

            is SSLHandshakeException -> "安全连接失败，请检查网络后重试"

            is IOException -> "网络异常，请稍后重试"

            else -> "上传失败，请稍后重试"
        }
    }

    /**
     * 把原始消息转成“可展示”的短文案；不可展示时使用 fallback。
     */
    private fun userMessageForBootstrap(raw: String?, fallback: String): String {
        // Used for bootstrap reasons, so raw technical text never reaches the UI; the fallback is
        // the caller's fixed message.
        return safeUserMessage(raw) ?: fallback
    }
}
