/*
 * Drives the login screen: it checks whether an account is registered, sends and verifies login
 * codes, and signs in by password, code, WeChat or QQ through the CloudBase member API. Each
 * network action runs in viewModelScope, publishes progress through the ui StateFlow and reports
 * results as one-shot Toast or LoginSuccess events on a buffered channel. Code login depends on
 * call order: checkIdentifierForLogin must set identifierExists to true, then
 * sendCodeUnifiedForLogin stores lastIdentifier and lastVerificationId, which verifyCodeAndSignIn
 * reads. Third-party in-flight flags live in a companion object shared by every instance in the
 * process. HTTP failures pass through a chain of body parsers that pick the message the user sees.
 */
package com.dormerex.NewTuner.ui.settings

import android.app.Application
import android.os.Build
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dormerex.NewTuner.core.DeviceId
import com.dormerex.NewTuner.data.auth.AuthAfterLogin
import com.dormerex.NewTuner.data.remote.CloudBaseService
import com.dormerex.NewTuner.data.remote.SendCodeReq
import com.dormerex.NewTuner.data.remote.SignInReq
import com.dormerex.NewTuner.data.remote.VerifyReq
import com.dormerex.NewTuner.data.remote.member.QqLoginReq
import com.dormerex.NewTuner.data.remote.member.SyncUserReq
import com.dormerex.NewTuner.data.remote.member.WechatLoginReq
import com.dormerex.NewTuner.logging.AppLog
import com.dormerex.NewTuner.ui.utils.ContactId
import com.dormerex.NewTuner.ui.utils.SendGuard
import com.dormerex.NewTuner.ui.utils.parseContactId
import com.dormerex.NewTuner.ui.utils.toCloudbasePhoneNumber
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.HttpException
import com.dormerex.NewTuner.ui.metronome.optNullableString

private const val TAG = "LoginVM"

class LoginViewModel(
    app: Application,
) : AndroidViewModel(app) {


    // ---- private mutable state ----
    private val _ui = MutableStateFlow(LoginUiState())
    /**
     * Every writer in this class replaces the state through copy and always sets error back to
     * null, so failures reach the user only as toasts and never through this field.
     */
    val ui: StateFlow<LoginUiState> = _ui

    /**
     * trySend on a buffered channel never suspends, so non-suspending code can post events.
     * receiveAsFlow hands each event to only one collector. When the buffer is full, trySend
     * fails, every caller ignores the result, and the event is dropped.
     */
    private val _events = Channel<LoginUiEvent>(capacity = Channel.BUFFERED)
    val events: Flow<LoginUiEvent> = _events.receiveAsFlow()

    /**
     * Handle to the running identifier check, cancelled whenever a newer check or a reset starts.
     */
    private var checkJob: Job? = null
    /**
     * Normalized key of the newest identifier check. A finished request whose key no longer
     * matches this value discards its result, so a slow reply cannot overwrite a newer one.
     */
    private var lastCheckKey: String? = null
    /**
     * Set by sendCodeUnifiedForLogin after a successful send to the lowercased email or the
     * CloudBase-format phone number. It is paired with lastVerificationId, and verifyCodeAndSignIn
     * refuses to run while either is blank.
     */
    var lastIdentifier: String? = null
    var lastEmail: String? = null
    var lastVerificationId: String? = null

    /** 开始微信授权；in-flight 超过 staleAfterMs（默认 60s）未回调视为可重试。 */
    fun tryBeginWechatAuth(staleAfterMs: Long = 60_000L): Boolean {
        // elapsedRealtime is monotonic, so the staleness test does not move when the user changes
        // the wall clock. Example with the 60_000 default: a launch at 100_000 blocks a new one at
        // 130_000 (30_000 < 60_000), but at 170_000 the old flag is cleared and the new launch
        // goes ahead.
        val now = SystemClock.elapsedRealtime()
        val inFlight = AuthMemCache.wechatInFlight.get()
        val last = AuthMemCache.lastWechatLaunchAtMs
        if (inFlight) {
            if (now - last < staleAfterMs) return false
            // 认为上次悬挂，放行重试并重置 in-flight 标记
            AuthMemCache.wechatInFlight.set(false)
        }
        AuthMemCache.lastWechatLaunchAtMs = now
        // Clearing the last handled code lets the new launch accept its code even if it equals an
        // earlier one.
        AuthMemCache.lastWechatHandledCode = null
        AuthMemCache.wechatInFlight.set(true)
        return true
    }

    /** 微信授权成功，消费 code；若已处理过直接返回 false */
    fun consumeWechatAuthSuccess(code: String): Boolean {
        // Returns true only for a non-blank code that arrives while a launch is in flight and
        // differs from the last handled code. It then records the code and clears the flag, so a
        // replayed or duplicate Success for the same code returns false.
        val value = code.trim()
        if (value.isEmpty()) return false
        if (!AuthMemCache.wechatInFlight.get()) return false
        if (AuthMemCache.lastWechatHandledCode == value) return false
        AuthMemCache.lastWechatHandledCode = value
        AuthMemCache.wechatInFlight.set(false)
        return true
    }

    /** 微信取消或报错，解除 in-flight */
    fun consumeWechatAuthCancelOrError(): Boolean {
        // Returns true at most once per launch, because the first accepted cancel or error clears
        // the flag.
        if (!AuthMemCache.wechatInFlight.get()) return false
        AuthMemCache.wechatInFlight.set(false)
        return true
    }

    fun isWechatAuthInFlight(): Boolean = AuthMemCache.wechatInFlight.get()

    /** 结束微信登录流程，清理 in-flight。 */
    fun endWechatAuth() {
        AuthMemCache.wechatInFlight.set(false)
    }

    /** 开始 QQ 授权；in-flight 超过 staleAfterMs（默认 60s）未回调视为可重试。 */
    fun tryBeginQqAuth(staleAfterMs: Long = 60_000L): Boolean {
        // Works like tryBeginWechatAuth with the same staleness rule, but it keeps no handled-code
        // record, because QQ results do not come through a code here.
        val now = SystemClock.elapsedRealtime()
        if (AuthMemCache.qqInFlight.get()) {
            if (now - AuthMemCache.lastQqLaunchAtMs < staleAfterMs) return false
            // 认为上次悬挂，放行重试并重置 in-flight 标记
            AuthMemCache.qqInFlight.set(false)
        }
        AuthMemCache.lastQqLaunchAtMs = now
        AuthMemCache.qqInFlight.set(true)
        return true
    }

    fun isQqAuthInFlight(): Boolean = AuthMemCache.qqInFlight.get()

    fun endQqAuth() {
        AuthMemCache.qqInFlight.set(false)
    }

    /**
     * Resets both providers and the WeChat handled code. LoginEventCollector calls this on every
     * LoginSuccess, so the next third-party launch starts clean whichever login path succeeded.
     */
    fun clearSocialAuthInFlight() {
        AuthMemCache.wechatInFlight.set(false)
        AuthMemCache.qqInFlight.set(false)
        AuthMemCache.lastWechatHandledCode = null
    }

    /**
     * Safe to call from non-suspending code, such as the synchronous guard checks in
     * sendCodeUnifiedForLogin.
     */
    private fun toast(msg: String) {
        _events.trySend(LoginUiEvent.Toast(msg))
    }

    // ================================================================
    // Identifier check (login mode)
    // ================================================================

    fun resetIdentifierCheck() {
        // Cancelling the job and clearing lastCheckKey together makes a late result from the old
        // check fail its key comparison, which returns the screen to the unchecked state
        // (identifierExists null).
        checkJob?.cancel()
        lastCheckKey = null
        _ui.value = _ui.value.copy(
            identifierChecking = false,
            identifierExists = null,
            error = null,
        )
    }

    fun checkIdentifierForLogin(text: String) {
        val trimmed = text.trim()
        checkJob?.cancel()
        // Cleared before any early return, so a check already in progress drops its result even
        // when this call ends on empty or unparseable input.
        lastCheckKey = null
        if (trimmed.isEmpty()) {
            _ui.value = _ui.value.copy(identifierChecking = false, identifierExists = null, error = null)
            return
        }

        val contact = parseContactId(trimmed)
        if (contact == null) {
            toast("请输入正确的邮箱或手机号")
            _ui.value = _ui.value.copy(identifierChecking = false, identifierExists = null, error = null)
            return
        }

        val key = when (contact) {
            is ContactId.Email -> contact.value.lowercase()
            is ContactId.Phone -> toCloudbasePhoneNumber(contact.e164)
        }
        lastCheckKey = key

        checkJob?.cancel()
        checkJob = viewModelScope.launch {
            try {
                _ui.value = _ui.value.copy(identifierChecking = true, identifierExists = null, error = null)
                val resp = CloudBaseService.member.checkIfUserExist(key)
                // Cancellation may not stop a reply that has already arrived, so the key is
                // compared again before the result is published.
                if (lastCheckKey != key) return@launch
                _ui.value = _ui.value.copy(identifierChecking = false, identifierExists = resp.exist, error = null)
                // A false result also blocks sendCodeUnifiedForLogin, which accepts only
                // identifierExists == true.
                if (!resp.exist) {
                    toast("该账号未注册，无法登录")
                }
            } catch (t: Throwable) {
                // A check cancelled by a newer call is rethrown here, so it never shows a failure
                // toast. Once the key has changed, the key comparison drops other failures too.
                if (t is CancellationException) throw t
                if (lastCheckKey != key) return@launch
                toast("账号校验失败，请稍后重试")
                _ui.value = _ui.value.copy(identifierChecking = false, identifierExists = null, error = null)
            }
        }
    }



    /**
     * Signs in with the identifier and password (no verification token), hands the response to
     * AuthAfterLogin, then syncs the device best-effort. Every path except cancellation clears
     * loading, and logging goes through the rate-limited emit below with masked identifiers only.
     */
    fun signInByPassword(username: String, password: String) {
        viewModelScope.launch {
            _ui.value = _ui.value.copy(loading = true, error = null)
            val loginHint = username.trim()
            emit(AppLog.Level.INFO, AppLog.Opts(key = "pwd:enter", minIntervalMs = 1_000, extras = mapOf("u_hint" to maskIdentifierForLog(loginHint))), "L-PWD-01")
            try {
                // The message of this exception reaches the user as a toast through the fallback
                // branch of mapThrowableToUserMessage.
                if (loginHint.isEmpty() || password.isEmpty()) throw IllegalArgumentException("请输入用户名和密码")

                val deviceId = DeviceId.get(getApplication())
                emit(AppLog.Level.DEBUG, AppLog.Opts(key = "pwd:ready", minIntervalMs = 1_000, extras = mapOf("dev_hint" to deviceId.take(6), "mode" to "pwd")), "L-PWD-02")

                val api = CloudBaseService.member

                val resp = api.signIn(SignInReq(loginHint, null, password), deviceId)
                emit(AppLog.Level.INFO, AppLog.Opts(key = "pwd:token", minIntervalMs = 1_000, extras = mapOf("u_hint" to maskIdentifierForLog(loginHint))), "L-PWD-03")

                AuthAfterLogin.handle(getApplication(), resp, loginHint)

                emit(AppLog.Level.DEBUG, AppLog.Opts(key = "pwd:syncUser:start", minIntervalMs = 2_000), "L-PWD-04")

                // A syncUser failure is only logged, so login still succeeds and LoginSuccess is
                // still sent when the device sync fails.
                runCatching {
                    CloudBaseService.member.syncUser(
                        SyncUserReq(
                            device_uuid = deviceId,
                            device_name = Build.MODEL,
                            platform = "android",
                            app_version = appVersionName(),
                            access_token = resp.access_token,
                            refresh_token = resp.refresh_token
                        )
                    )
                }.onFailure { t ->
                    emit(AppLog.Level.WARN, AppLog.Opts(key = "pwd:syncUser:fail", minIntervalMs = 10_000, throwable = t), "L-PWD-05")
                }.onSuccess {
                    emit(AppLog.Level.INFO, AppLog.Opts(key = "pwd:syncUser:ok", minIntervalMs = 5_000), "L-PWD-06")
                }

                _ui.value = _ui.value.copy(loading = false, error = null)
                emit(AppLog.Level.INFO, AppLog.Opts(key = "pwd:ok", minIntervalMs = 1_000, extras = mapOf("u_hint" to maskIdentifierForLog(loginHint))), "L-PWD-07")
                _events.trySend(LoginUiEvent.LoginSuccess)
            } catch (e: HttpException) {
                // Reading the error body can throw; in that case the message mapping works as if
                // no body was sent.
                val bodyText = try { e.response()?.errorBody()?.string() } catch (_: Throwable) { null }
                val msg = mapServerErrorToUserMessage(e.code(), bodyText)
                toast(msg)
                // Keeps at most 32 characters of the body, or of a status line when there is no
                // body, in the log extras.
                val shortBody = (bodyText ?: "HTTP ${e.code()} ${e.message()}").take(32)
                emit(AppLog.Level.ERROR, AppLog.Opts(key = "pwd:http", minIntervalMs = 2_000, throwable = e, extras = mapOf("code" to e.code(), "msg_short" to shortBody)), "L-PWD-ERR-HTTP")
                _ui.value = _ui.value.copy(loading = false, error = null)
            } catch (e: CancellationException) {
                throw e
            } catch (t: Throwable) {
                val msg = mapThrowableToUserMessage(t)
                toast(msg)
                emit(AppLog.Level.ERROR, AppLog.Opts(key = "pwd:unknown", minIntervalMs = 2_000, throwable = t), "L-PWD-ERR-UNK")
                _ui.value = _ui.value.copy(loading = false, error = null)
            }
        }
    }

    // Logs under the "LoginVM" tag with once-only, every-nth, sampling, burst, interval and de-duplication limits.
    /** 验证码登录：用 sendCodeUnifiedForLogin 记下的账号与 verification_id 校验验证码后登录。 */
    fun verifyCodeAndSignIn(code: String) {
        // Values are read once before launching, so a send that finishes during this attempt does
        // not change the account or verification id it uses.
        val id = lastIdentifier
        val vid = lastVerificationId
        if (id.isNullOrBlank() || vid.isNullOrBlank()) {
            toast("请先获取验证码")
            return
        }
        if (code.isBlank()) {
            toast("请输入验证码")
            return
        }
        viewModelScope.launch {
            _ui.value = _ui.value.copy(loading = true, error = null)
            try {
                val deviceId = DeviceId.get(getApplication())
                // Two steps: verify exchanges verification_id plus code for a verification_token,
                // then signIn uses the stored identifier with that token and no password.
                val v = CloudBaseService.member.verify(VerifyReq(vid, code.trim()), deviceId)
                val resp = CloudBaseService.member.signIn(SignInReq(id, v.verification_token, null), deviceId)
                AuthAfterLogin.handle(getApplication(), resp, id)
                _ui.value = _ui.value.copy(loading = false, error = null)
                _events.trySend(LoginUiEvent.LoginSuccess)
            } catch (e: HttpException) {
                val bodyText = runCatching { e.response()?.errorBody()?.string() }.getOrNull()
                toast(mapServerErrorToUserMessage(e.code(), bodyText))
                _ui.value = _ui.value.copy(loading = false, error = null)
            } catch (t: Throwable) {
                toast(mapThrowableToUserMessage(t))
                _ui.value = _ui.value.copy(loading = false, error = null)
            }
        }
    }

    /**
     * Runs a message through these filters in order, and any one can drop it: global enabled,
     * minimum level and per-tag toggle; once-only key; every-nth; sampling; burst tokens; minimum
     * interval; de-duplication. Per-key state is created on first use with a full set of burst
     * tokens. The once key and the every-nth counter are consumed even when a later filter drops
     * the message.
     */
    private fun emit(level: AppLog.Level, opts: AppLog.Opts, code: String) {
        val cfg = AppLog.cfg
        if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled("LoginVM", level)) return
        val now = System.currentTimeMillis()
        // Calls without an explicit key share one state per level, for example "LoginVM:INFO".
        val key = opts.key ?: "LoginVM:${level.name}"
        val st = AppLog.states.getOrPut(key) { AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now)) }
        opts.onceKey?.let { if (!AppLog.onceKeys.add(it)) return }
        // With everyNth = 3 the counter values 1 and 2 are dropped and 3 is logged. A value below
        // 1 is treated as 1, so every call passes.
        opts.everyNth?.let { n -> if (st.counter.incrementAndGet() % max(1, n) != 0) return }
        val sample = opts.sample ?: cfg.sampling[level]
        // A sample outside 0..1 is ignored. With 0.25, draws above 0.25 are dropped, so about a
        // quarter of calls pass this filter.
        if (sample != null && sample in 0.0..1.0) { if (ThreadLocalRandom.current().nextDouble() > sample) return }
        if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0) {
            // Example with burstAllow 5 and a 1_000 ms window: tokens refill to 5 once a full
            // window has passed since windowStart. Each message takes one token, and at zero the
            // decrement is undone and the message is counted as suppressed.
            if (now - st.windowStart.get() >= cfg.burstWindowMs) { st.windowStart.set(now); st.tokens.set(cfg.burstAllow) }
            if (st.tokens.getAndDecrement() <= 0) { st.tokens.incrementAndGet(); st.suppressed.incrementAndGet(); return }
        }
        val minInterval = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
        // lastTs and lastMsgTs are only read here; emitWithState receives the state after all
        // filters pass.
        if (minInterval > 0 && now - st.lastTs.get() < minInterval) { st.suppressed.incrementAndGet(); return }
        // Within the dedup window, a message is dropped only when its code equals the last code
        // recorded for the same key.
        if (cfg.dedupWindowMs > 0 && now - st.lastMsgTs.get() <= cfg.dedupWindowMs) {
            if (AppLog.lastMsgMap[key] == code) { st.suppressed.incrementAndGet(); return }
        }
        AppLog.emitWithState(level, "LoginVM", opts, now, st, key, code)
    }



    fun signInByWechat(code: String) {
        // Exchanges the WeChat authorization code for a login. A blank code fails require, whose
        // message becomes the toast. AuthAfterLogin gets a null identifier because no account text
        // was typed.
        viewModelScope.launch {
            _ui.value = _ui.value.copy(loading = true, error = null)
            try {
                val c = code.trim()
                require(c.isNotEmpty()) { "微信授权失败，请重试" }

                val deviceId = DeviceId.get(getApplication())
                val resp = CloudBaseService.member.wechatLogin(
                    body = WechatLoginReq(
                        code = c,
                        device_name = Build.MODEL,
                        platform = "android",
                        app_version = appVersionName(),
                        null
                    ),
                    deviceId = deviceId
                )
                AuthAfterLogin.handle(getApplication(), resp, null)

                _ui.value = _ui.value.copy(loading = false, error = null)
                _events.trySend(LoginUiEvent.LoginSuccess)
            } catch (e: CancellationException) {
                _ui.value = _ui.value.copy(loading = false, error = null)
                throw e
            } catch (e: HttpException) {
                val bodyText = runCatching { e.response()?.errorBody()?.string() }.getOrNull()
                val msg = mapServerErrorToUserMessage(e.code(), bodyText)
                toast(msg)
                _ui.value = _ui.value.copy(loading = false, error = null)
            } catch (t: Throwable) {
                toast(mapThrowableToUserMessage(t))
                _ui.value = _ui.value.copy(loading = false, error = null)
            }
        }
    }

    /**
     * QQ 授权登录
     * - accessToken：必填
     * - openId/unionId：可选，空白时按未传处理
     */
    fun signInByQq(accessToken: String?, openId: String?, unionId: String?) {
        viewModelScope.launch {
            _ui.value = _ui.value.copy(loading = true, error = null)
            try {
                // A null or blank token becomes empty and fails require, which shows the QQ
                // failure message as a toast.
                val token = accessToken?.trim().orEmpty()
                require(token.isNotEmpty()) { "QQ 授权失败，请重试" }

                val deviceId = DeviceId.get(getApplication())
                val resp = CloudBaseService.member.qqLogin(
                    body = QqLoginReq(
                        accessToken = token,
                        openId = openId?.trim()?.ifEmpty { null },
                        unionId = unionId?.trim()?.ifEmpty { null },
                        device_name = Build.MODEL,
                        platform = "android",
                        app_version = appVersionName(),
                        null
                    ),
                    deviceId = deviceId
                )
                AuthAfterLogin.handle(getApplication(), resp, null)

                _ui.value = _ui.value.copy(loading = false, error = null)
                _events.trySend(LoginUiEvent.LoginSuccess)
            } catch (e: CancellationException) {
                _ui.value = _ui.value.copy(loading = false, error = null)
                throw e
            } catch (e: HttpException) {
                val bodyText = runCatching { e.response()?.errorBody()?.string() }.getOrNull()
                val msg = mapServerErrorToUserMessage(e.code(), bodyText)
                toast(msg)
                _ui.value = _ui.value.copy(loading = false, error = null)
            } catch (t: Throwable) {
                toast(mapThrowableToUserMessage(t))
                _ui.value = _ui.value.copy(loading = false, error = null)
            }
        }
    }



    // ========= 内部状态载体 =========


    // 记住最近一次“验证器登录”的账号与 verification_id（发送验证码流程会写入）

    sealed class CheckResult {
        data class Success(
            val exists: Boolean,
            val identifierRaw: String,
            val provider: String?,
            val isProviderUnknown: Boolean
        ) : CheckResult()
        data object RateLimited : CheckResult()

        data class Error(val message: String) : CheckResult()
    }

    // ========= 参数校验工具 =========

    enum class PasswordValidationResult { VALID, TOO_SHORT_OR_TOO_LONG, HAS_WHITESPACE }

    // ========= 公共入口：发送验证码 =========

    /** 发送验证码（统一入口） */
    fun sendCodeUnifiedForLogin(
        identifier: String,
        captchaOk: Boolean,
        captchaToken: String?,
        onStarted: (() -> Unit)? = null
    ) {
        // Local checks run in order (captcha, identifier format, registration, SendGuard) and
        // return without any network call. Each one toasts its reason and clears error.
        if (!captchaOk) {
            AppLog.w(
                tag = "LoginVM",
                msg = { "L-CODE-01" },
                opts = AppLog.Opts(
                    key = "code:captcha:fail",
                    minIntervalMs = 2_000
                )
            )
            toast("请先完成图形验证码")
            _ui.value = _ui.value.copy(error = null)
            return
        }

        val parsed = parseContactId(identifier)
        if (parsed == null) {
            AppLog.w(
                tag = "LoginVM",
                msg = { "L-CODE-02" },
                opts = AppLog.Opts(
                    key = "code:id:bad",
                    minIntervalMs = 2_000,
                    extras = mapOf("raw_hint" to maskIdentifierForLog(identifier))
                )
            )
            toast("请输入正确的邮箱或手机号")
            _ui.value = _ui.value.copy(error = null)
            return
        }


        // A null value (never checked, or the check failed or was reset) blocks sending just as
        // false does.
        if (_ui.value.identifierExists != true) {
            toast("该账号未注册，无法发送验证码")
            _ui.value = _ui.value.copy(error = null)
            return
        }


        // The SendGuard key uses raw E.164 for phones, while the request and lastIdentifier use
        // the CloudBase form, so the two keys differ for the same phone.
        val idForGuard = when (parsed) {
            is ContactId.Email -> parsed.value.lowercase()          // 邮箱统一小写
            is ContactId.Phone -> parsed.e164                       // 手机号统一 E.164
        }
        // canSend returns whether sending is allowed plus an optional reason. The reason is shown
        // as is, or a generic too-frequent message when it is null.
        val (allowed, reason) = SendGuard.canSend(idForGuard)
        if (!allowed) {
            AppLog.i(
                tag = "LoginVM",
                msg = { "L-CODE-03" },
                opts = AppLog.Opts(
                    key = "code:send:guard",
                    minIntervalMs = 5_000,
                    extras = mapOf(
                        "id_hint" to maskIdentifierForLog(idForGuard),
                        "guard_hint" to (reason?.take(16) ?: "")
                    )
                )
            )
            toast(reason ?: "操作太频繁，请稍后再试")
            _ui.value = _ui.value.copy(error = null)
            return
        }

        viewModelScope.launch {
            try {
                _ui.value = _ui.value.copy(error = null)
                val deviceId = DeviceId.get(getApplication())

                // 构造请求体
                val req = when (parsed) {
                    is ContactId.Email -> SendCodeReq(
                        email = parsed.value,
                        target = "ANY"
                    )
                    is ContactId.Phone -> SendCodeReq(
                        phone_number = toCloudbasePhoneNumber(parsed.e164),
                        target = "ANY"
                    )
                }

                AppLog.d(
                    tag = "LoginVM",
                    msg = { "L-CODE-04" },
                    opts = AppLog.Opts(
                        key = "code:send:ready",
                        minIntervalMs = 1_000,
                        extras = mapOf(
                            "id_type" to when (parsed) { is ContactId.Email -> "mail"; is ContactId.Phone -> "phone" },
                            "id_hint" to maskIdentifierForLog(idForGuard)
                        )
                    )
                )

                // 调用后端发送验证码
                val resp = CloudBaseService.member.sendVerification(
                    body = req,
                    deviceId = deviceId
                )

                // 记录“验证器登录”分支所需的上下文
                lastIdentifier = when (parsed) {
                    is ContactId.Email -> parsed.value.lowercase()
                    is ContactId.Phone -> toCloudbasePhoneNumber(parsed.e164)
                }
                lastVerificationId = resp.verification_id

                AppLog.i(
                    tag = "LoginVM",
                    msg = { "L-CODE-05" },
                    opts = AppLog.Opts(
                        key = "code:send:ok",
                        minIntervalMs = 1_000,
                        extras = mapOf("id_hint" to maskIdentifierForLog(lastIdentifier))
                    )
                )

                toast("验证码已发送")
                // Runs only after the server accepted the request. On failure the callback is
                // skipped, and lastIdentifier and lastVerificationId keep their previous values.
                onStarted?.invoke()
            } catch (t: Throwable) {
                AppLog.e(
                    tag = "LoginVM",
                    msg = { "L-CODE-ERR" },
                    opts = AppLog.Opts(
                        key = "code:send:fail",
                        minIntervalMs = 2_000,
                        extras = mapOf("id_hint" to maskIdentifierForLog(idForGuard)),
                        throwable = t
                    )
                )
                // HttpException is not an IOException, so an HTTP failure here shows the
                // exception's own message text, not the body-based mapping the sign-in methods
                // use.
                toast(mapThrowableToUserMessage(t))
                _ui.value = _ui.value.copy(error = null)
            }
        }
    }





    private fun appVersionName(): String {
        // Falls back to "0.0.0" when versionName is missing or blank, or when the lookup throws; a
        // lookup failure is logged at most once per minute.
        return runCatching {
            val ctx = getApplication<Application>()
            val pkg = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            pkg.versionName.orEmpty().ifBlank { "0.0.0" }
        }.getOrElse { e ->
            AppLog.w("LoginVM", AppLog.Opts(key = "meta:ver", minIntervalMs = 60_000L, throwable = e)) { "L-META-VER" }
            "0.0.0"
        }
    }

    /** 脱敏显示用户名/手机号/邮箱 */
    private fun maskIdentifierForLog(raw: String?): String {
        val v = raw?.trim().orEmpty()
        if (v.isBlank()) return "<empty>"
        if (v.contains('@')) {
            val at = v.indexOf('@')
            if (at <= 1) return "<email>"
            return "${v[0]}***" + v.substring(at)
        }
        if (v.startsWith("+") && v.length > 6) {
            return v.take(4) + "***" + v.takeLast(2)
        }
        if (v.length >= 6) {
            return v.take(3) + "***" + v.takeLast(2)
        }
        return "***"
    }

    /** 安全 JSON 解析工具 */
    private fun parseObjOrNull(text: String?): JSONObject? {
        val s = text
        // Blank text, invalid JSON and a top-level array all give null, because the JSONObject
        // constructor throws for the last two and runCatching absorbs it.
        if (s.isNullOrBlank()) return null
        return runCatching { JSONObject(s) }.getOrNull()
    }

    /**
     * Last-resort text used only when nothing in the body gave a message.
     */
    private fun defaultMsgByHttp(code: Int): String = when (code) {
        400 -> "请求参数有误，请检查输入后重试"
        401 -> "登录已过期，请重新登录"
        403 -> "无权限或已被限制登录"
        404 -> "服务不存在或接口地址错误"
        409 -> "请求冲突，请稍后重试"
        429 -> "操作太频繁，请稍后再试"
        500, 502, 503, 504 -> "服务器开小差了，请稍后再试"
        501 -> "服务器暂不支持该登录方式"
        else -> "请求失败（HTTP $code）"
    }

    private fun mapServerErrorToUserMessage(httpCode: Int, bodyText: String?): String {
        // Picks the first answer in this order: a known private "code"; a known "error" value; the
        // sanitized error_description; the sanitized message; a keyword scan of the raw body; the
        // HTTP status default. Example: status 503 with a plain "Service Unavailable" body matches
        // no keyword and ends at defaultMsgByHttp(503).
        val raw = bodyText?.trim().orEmpty()

        val obj = parseObjOrNull(bodyText)

        val code = obj?.optNullableString("code")?.takeIf { it.isNotBlank() }
        val messageRaw = obj?.optNullableString("message")?.takeIf { it.isNotBlank() }
        // Sanitizing returns null when nothing is left, so the trimmed server text is used
        // unchanged.
        val messageUser = sanitizeServerMessage(messageRaw) ?: messageRaw

        val rawObj = obj?.optJSONObject("raw")
        val localErrRaw = rawObj?.optNullableString("error")?.takeIf { it.isNotBlank() }
        // An "error" nested under "raw" wins over a top-level one.
        val localErr = localErrRaw ?: obj?.optNullableString("error")?.takeIf { it.isNotBlank() }
        val descRaw = when {
            rawObj?.optNullableString("error_description")?.isNotBlank() == true ->
                rawObj.optString("error_description")
            obj?.optNullableString("error_description")?.isNotBlank() == true ->
                obj.optString("error_description")
            else -> null
        }
        val descUser = sanitizeServerMessage(descRaw) ?: descRaw

        // Fixed text for configuration, binding and clock codes. The three failure codes prefer
        // the server's sanitized message and fall back to fixed text.
        fun mapPrivate(codeVal: String?): String? = when (codeVal) {
            "INVALID_APP_ID" ->
                "配置错误：appId 非法，请更新 App 或联系管理员"
            "MISSING_TICKET_OR_ACCESS_TOKEN" ->
                "QQ 授权信息缺失，请重新点 QQ 登录"
            "MISSING_TICKET_OR_CODE" ->
                "微信授权信息缺失，请重新点微信登录"
            "MISSING_APP_ID" ->
                "配置错误：缺少 appId，请更新 App 或联系管理员"
            "QQ_NOT_BOUND" ->
                "该 QQ 未绑定账号，请先登录账号绑定 QQ"
            "WECHAT_NOT_BOUND" ->
                "该微信未绑定账号，请先登录账号绑定微信"
            "TIME_SKEW_DETECTED" ->
                "设备时间不正确，请在系统设置中开启“自动设置时间/时区”后重试"
            "QQ_LOGIN_FAILED" ->
                messageUser ?: "QQ 登录失败，请稍后重试"
            "WECHAT_LOGIN_FAILED" ->
                messageUser ?: "微信登录失败，请稍后重试"
            "TOO_MANY_DEVICES" ->
                messageUser ?: "登录设备已达上限，请先在其他设备退出后再试"
            else -> null
        }

        mapPrivate(code)?.let { return it }

        // No else branch, so any other or missing error value falls through to the description and
        // message checks.
        when (localErr) {
            "unimplemented" ->
                return "管理员未开启该登录方式，请使用验证码登录或联系管理员"
            "invalid_status" ->
                return "账号状态异常，暂时无法登录"
            "password_not_set" ->
                return "该账号未设置密码，请使用验证码登录"
            "captcha_required" ->
                return "失败次数过多，请稍后再试或改用验证码登录"
            "invalid_verification_code" ->
                return "验证码错误，请重新输入"
            "invalid_username_or_password" ->
                return "用户名或密码错误"
            "invalid_argument" -> {
                // descUser is null exactly when descRaw is, and messageUser exactly when
                // messageRaw is, so this picks descRaw, then messageRaw, then the raw body.
                val desc = descRaw ?: messageRaw ?: descUser ?: messageUser ?: raw
                mapInvalidArgumentToUserMessage(desc)?.let { return it }
                return "请求参数有误，请检查后重试"
            }
        }

        // A description that matches no keyword is shown to the user as the server wrote it, after
        // sanitizing.
        if (!descUser.isNullOrBlank()) {
            mapInvalidArgumentToUserMessage(descUser)?.let { return it }
            return descUser
        }

        if (!messageUser.isNullOrBlank()) {
            mapInvalidArgumentToUserMessage(messageUser)?.let { return it }
            return messageUser
        }

        // Covers bodies that are not JSON or lack the usual fields. Keywords are matched on the
        // lowercased text, except "缺少", which is matched on the original text.
        if (raw.isNotBlank()) {
            val s = raw.lowercase()
            if (s.contains("appid") && (s.contains("missing") || raw.contains("缺少"))) {
                return "配置错误：缺少 appId"
            }
            if (s.contains("requireskewok") || s.contains("time_skew") || s.contains("skew")) {
                return "设备时间不正确，请开启自动时间后重试"
            }
            if (s.contains("invalid_verification_code") ||
                (s.contains("verification") && s.contains("code") && (s.contains("invalid") || s.contains("wrong"))) ||
                (s.contains("invalid_argument") && s.contains("verification") && s.contains("code"))
            ) {
                return "验证码错误，请重新输入"
            }
        }

        return defaultMsgByHttp(httpCode)
    }



    private fun mapThrowableToUserMessage(t: Throwable): String {
        // The two specific network types are IOException subclasses, so they must come before the
        // IOException branch. Other throwables show their own message, which is how require and
        // IllegalArgumentException texts reach the user.
        return when (t) {
            is UnknownHostException -> "网络不可用，请检查网络连接"
            is SocketTimeoutException -> "请求超时，请稍后重试"
            is IOException -> "网络异常，请稍后重试"
            else -> t.message?.takeIf { it.isNotBlank() } ?: "操作失败，请稍后重试"
        }
    }

    private fun sanitizeServerMessage(msg: String?): String? {
        val raw = msg?.trim() ?: return null
        if (raw.isBlank()) return null
        // Replaces Go fmt "%!(EXTRA string=x)" leftovers with x and removes other EXTRA forms.
        // Example: "bad input %!(EXTRA string=foo)" becomes "bad input foo".
        val noFmtExtra = raw.replace(Regex("%!\\(EXTRA\\s+string=([^)]*)\\)"), " $1 ")
        val noOtherExtra = noFmtExtra.replace(Regex("%!\\(EXTRA[^)]*\\)"), "")
        // Whitespace, newlines included, collapses to single spaces, so the desc= capture below
        // runs to the end of the string.
        val compact = noOtherExtra.replace(Regex("\\s+"), " ").trim()
        // Example: "rpc error: code = InvalidArgument desc = verification code expired" gives
        // "verification code expired". Closing parentheses (ASCII or full-width) and spaces are
        // trimmed from the end.
        val descM = Regex("desc\\s*=\\s*([^\\n]+)", RegexOption.IGNORE_CASE).find(compact)
        if (descM != null) {
            val desc = descM.groupValues[1].trim().trimEnd(')', '）', ' ')
            if (desc.isNotBlank()) return desc
        }
        // Without a desc= part, only a leading "rpc error" prefix, with or without a colon, is
        // removed.
        val stripped = compact.removePrefix("rpc error:").trim().removePrefix("rpc error").trim()
        return stripped.takeIf { it.isNotBlank() }
    }

    private fun mapInvalidArgumentToUserMessage(descOrMsgRaw: String?): String? {
        val descOrMsg = descOrMsgRaw?.trim() ?: return null
        if (descOrMsg.isBlank()) return null
        val lower = descOrMsg.lowercase(Locale.ROOT)

        // Expiry is checked first, so "verification code expired" maps to the expired message and
        // not to wrong code. The plain "expired" test already matches any text the longer English
        // phrases match.
        if (lower.contains("token expires")
            || lower.contains("token expired")
            || lower.contains("verification_code_expired")
            || lower.contains("verification_token_expired")
            || lower.contains("code expires")
            || lower.contains("expired")
            || descOrMsg.contains("已过期")
            || descOrMsg.contains("过期")
        ) {
            return "验证码已过期，请重新获取"
        }

        // Falls back to the raw message when sanitizing leaves nothing
        val safeMsg = (sanitizeServerMessage(descOrMsg) ?: descOrMsg).lowercase(Locale.ROOT)
        // Lowercasing does not change the Chinese keyword, so it still matches after this
        // conversion.
        if (safeMsg.contains("验证码")
            || safeMsg.contains("invalid_verification_code")
            || safeMsg.contains("verification code")
            || safeMsg.contains("code does not match")
            || safeMsg.contains("does not match the id")
            || (safeMsg.contains("verification") && safeMsg.contains("code") && (safeMsg.contains("invalid") || safeMsg.contains("wrong")))
        ) {
            return "验证码错误，请重新输入"
        }

        if (safeMsg.contains("appid")) {
            return "配置错误：缺少或非法 appId，请更新 App 或联系管理员"
        }
        if (safeMsg.contains("requireskewok") || safeMsg.contains("time skew") || safeMsg.contains("skew")) {
            return "设备时间不正确，请开启自动时间/时区后重试"
        }
        // Null tells the caller to use its own fallback text.
        return null
    }

    private companion object {
        // Process-wide state for in-flight and recent third-party login launches
        private object AuthMemCache {
            val wechatInFlight = AtomicBoolean(false)
            val qqInFlight = AtomicBoolean(false)

            @Volatile var lastWechatHandledCode: String? = null

            @Volatile var lastWechatLaunchAtMs: Long = 0L

            @Volatile var lastQqLaunchAtMs: Long = 0L
        }
    }
}
