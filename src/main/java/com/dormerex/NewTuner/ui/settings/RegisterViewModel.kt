/*
 * Drives a registration screen: it checks a username and an email or phone identifier for
 * availability, sends a verification code with a 60-second cooldown, and registers with the code
 * and password. Every public method updates one Compose state object, `ui`, and reports
 * user-facing failures through a buffered event channel of toast messages. `sendCodeUnified` must
 * succeed before `register`, because it stores the verification id that `register` exchanges for a
 * verification token. Server errors pass through a chain of JSON parsing, keyword matching and
 * HTTP-status fallbacks to produce one Chinese message. Logging goes through a rate-limited gate,
 * written both as `regLog` and as inline copies of it.
 */
package com.dormerex.NewTuner.ui.settings

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dormerex.NewTuner.core.DeviceId
import com.dormerex.NewTuner.data.auth.AuthAfterLogin
import com.dormerex.NewTuner.data.remote.CheckExistResp
import com.dormerex.NewTuner.data.remote.CloudBaseService
import com.dormerex.NewTuner.data.remote.SendCodeReq
import com.dormerex.NewTuner.data.remote.SignUpReq
import com.dormerex.NewTuner.data.remote.VerifyReq
import com.dormerex.NewTuner.data.remote.member.MemberApi
import com.dormerex.NewTuner.logging.AppLog
import com.dormerex.NewTuner.ui.utils.ContactId
import com.dormerex.NewTuner.ui.utils.SendGuard
import com.dormerex.NewTuner.ui.utils.parseContactId
import com.dormerex.NewTuner.ui.utils.toCloudbasePhoneNumber
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.CancellationException
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.HttpException
import com.dormerex.NewTuner.ui.metronome.optNullableString

/**
 * Each network call runs in `viewModelScope`, so any call still in flight is cancelled when the
 * ViewModel is cleared.
 */
class RegisterViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * The screen reads this single state; every update goes through `copy`, so fields not named in
     * an update keep their current values.
     */
    var ui = mutableStateOf(RegisterUiState())
        private set
    private val backendApi: MemberApi = CloudBaseService.member

    /**
     * Read once at construction, then sent with every backend call, both as a call argument and
     * inside the sign-up body.
     */
    private val deviceId = DeviceId.get(app)

    /**
     * A buffered channel lets `toast` use non-suspending `trySend` from any code path; if the
     * buffer is full, the message is dropped. Because `receiveAsFlow` is used, each event reaches
     * only one collector.
     */
    private val _events = Channel<RegisterUiEvent>(Channel.BUFFERED)
    val events: Flow<RegisterUiEvent> = _events.receiveAsFlow()

    /**
     * Blank messages are ignored, so a mapper that yields an empty string shows nothing.
     */
    private fun toast(msg: String) {
        if (msg.isBlank()) return
        _events.trySend(RegisterUiEvent.Toast(msg))
    }

    /**
     * `trim` removes the joining space when either part is empty, for example "" and "X1" give
     * "X1".
     */
    private fun deviceName(): String =
        "${Build.MANUFACTURER ?: ""} ${Build.MODEL ?: ""}".trim()

    /**
     * On API 33 and above it uses the `PackageInfoFlags` overload and otherwise the deprecated int
     * overload. A null version name or any exception yields "0", so sign-up always gets a non-null
     * value.
     */
    private fun appVersion(ctx: Context): String =
        try {
            val pm = ctx.packageManager
            val pkg = ctx.packageName
            val pi = if (Build.VERSION.SDK_INT >= 33)
                pm.getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(0))
            else
                @Suppress("DEPRECATION") pm.getPackageInfo(pkg, 0)
            pi.versionName ?: "0"
        } catch (_: Exception) { "0" }

    // 将登录态保存到 auth prefs
    private fun saveAuthLocally(accessToken: String?, refreshToken: String?, uid: String?) {
        // Null tokens or uid are stored as empty strings rather than removed. `apply` writes
        // asynchronously, so the values are in memory at once but may not yet be on disk.
        getApplication<Application>().getSharedPreferences("auth", Context.MODE_PRIVATE)
            .edit()
            .putString("access_token", accessToken ?: "")
            .putString("refresh_token", refreshToken ?: "")
            .putString("uid", uid ?: "")
            .apply()
    }

    /**
     * Short channel tag used only in log messages; the else branch covers any other `ContactId`
     * subtype.
     */
    private fun channelLabel(parsed: ContactId): String =
        when (parsed) { is ContactId.Email -> "em"; is ContactId.Phone -> "ph"; else -> "?" }

    /**
     * Used by the `AppLog.d/i/e` calls; `regLog` and the inline log blocks write the same literal
     * "RegVM" instead.
     */
    private val TAG = "RegVM"

    /**
     * 注册提交：校验验证码，按邮箱/手机号注册，随后走与登录相同的落地流程（AuthAfterLogin）。
     */
    fun register(identifier: String, code: String, password: String) {
        // The verification id is read before launching, so the code registers against the id
        // present at tap time, even if a later send replaces it.
        val vid = ui.value.verificationId
        val parsed = parseContactId(identifier.trim())
        when {
            // Checks run in this order and stop at the first failure: identifier format, then code
            // sent, then code entered. After this block `vid` is non-null, which the `!!` below
            // relies on.
            parsed == null -> { toast("请输入正确的邮箱或手机号"); return }
            vid == null -> { toast("请先获取验证码"); return }
            code.isBlank() -> { toast("请输入验证码"); return }
        }
        // `loading` is cleared on every exit path: success, HTTP error and other errors. A
        // cancellation is rethrown without clearing it.
        viewModelScope.launch {
            ui.value = ui.value.copy(loading = true, error = null)
            try {
                val ctx = getApplication<Application>()
                // The code is exchanged first for a verification token; if this throws, sign-up is
                // never attempted.
                val v = backendApi.verify(VerifyReq(vid!!, code.trim()), deviceId)
                // A phone is sent in the form produced by `toCloudbasePhoneNumber` from its E.164
                // value. Otherwise the trimmed raw identifier is lowercased and sent as the email.
                val req = when (parsed) {
                    is ContactId.Phone -> SignUpReq(phone_number = toCloudbasePhoneNumber(parsed.e164), verification_token = v.verification_token,
                        password = password, device_uuid = deviceId, device_name = deviceName(), app_version = appVersion(ctx))
                    else -> SignUpReq(email = identifier.trim().lowercase(), verification_token = v.verification_token,
                        password = password, device_uuid = deviceId, device_name = deviceName(), app_version = appVersion(ctx))
                }
                // The sign-up response is used three ways: its tokens are stored locally, it is
                // passed to `AuthAfterLogin`, and it is kept in `ui` as `token`.
                val resp = backendApi.signUp(req, deviceId)
                // Stored before `AuthAfterLogin.handle` runs, so the prefs already hold the new
                // tokens when that call starts.
                saveAuthLocally(resp.access_token, resp.refresh_token, resp.sub)
                AuthAfterLogin.handle(ctx, resp, identifier.trim())
                ui.value = ui.value.copy(loading = false, success = true, token = resp)
            } catch (e: HttpException) {
                // If reading the error body fails, the mapper gets null and falls back to
                // HTTP-status messages.
                val body = runCatching { e.response()?.errorBody()?.string() }.getOrNull()
                toast(mapServerErrorToUserMessage(e.code(), body))
                ui.value = ui.value.copy(loading = false)
            } catch (t: Throwable) {
                // Coroutine cancellation is rethrown so the job ends as cancelled instead of
                // showing a network-error toast.
                if (t is CancellationException) throw t
                toast(mapThrowableToUserMessage(t))
                ui.value = ui.value.copy(loading = false)
            }
        }
    }

    /** U1：只校验用户名。空串不发请求 */
    fun checkUsername(username: String) {
        // Blank input clears the result and makes no request, so an empty field shows neither a
        // pass nor a fail.
        val uname = username.trim()
        if (uname.isEmpty()) {
            ui.value = ui.value.copy(usernameOk = null, usernameChecking = false, error = null)
            return
        }
        // `usernameOk` is true only when the server says the name does not exist; it is null when
        // unchecked or when the check fails.
        viewModelScope.launch {
            try {
                ui.value = ui.value.copy(usernameChecking = true, error = null)
                // 按开关、单次、间隔、采样、突发与去重规则决定是否输出日志
                run log@{
                    // The message is a lambda, so the string is built only if the gate reaches
                    // deduplication or emit.
                    val message = { "U1 begin len=${uname.length}" }
                    val level = AppLog.Level.DEBUG
                    val opts = AppLog.Opts()
                    val cfg = AppLog.cfg
                    // Gate 1: logging is globally enabled, the level is at or above the minimum,
                    // and the "RegVM" tag is toggled on; otherwise nothing is logged or counted.
                    if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled("RegVM", level)) return@log
                    val now = System.currentTimeMillis()
                    // With no explicit key, all RegVM messages of one level share a key, and so
                    // share counters, the burst bucket and dedup state.
                    val key = opts.key ?: "RegVM:${level.name}"
                    // The per-key state is created once, with a full burst bucket and its window
                    // starting now.
                    val state = AppLog.states.getOrPut(key) {
                        AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
                    }
                    // With a once-key set, only the first call that adds it to the shared set can
                    // log.
                    opts.onceKey?.let { if (!AppLog.onceKeys.add(it)) return@log }
                    // With `everyNth` = 5, counts 1 to 4 are dropped and count 5 logs; values
                    // below 1 are treated as 1.
                    opts.everyNth?.let { if (state.counter.incrementAndGet() % maxOf(1, it) != 0) return@log }
                    // Sampling applies only for a rate within [0,1]: with 0.25, a random draw
                    // above 0.25 drops the log, so about a quarter pass.
                    val sample = opts.sample ?: cfg.sampling[level]
                    if (sample != null && sample >= 0.0 && sample <= 1.0 &&
                        ThreadLocalRandom.current().nextDouble() > sample) return@log
                    // Token bucket: once `burstWindowMs` has passed since the window start, the
                    // window restarts and the tokens refill to `burstAllow`.
                    if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                        if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                            state.windowStart.set(now)
                            state.tokens.set(cfg.burstAllow)
                        }
                        // With `burstAllow` = 3, the first three calls in a window take tokens 3,
                        // 2 and 1. The fourth sees 0, puts the token back so the count stays at 0,
                        // and counts as suppressed.
                        if (state.tokens.getAndDecrement() <= 0) {
                            state.tokens.incrementAndGet()
                            state.suppressed.incrementAndGet()
                            return@log
                        }
                    }
                    // A per-call minimum interval overrides the config default; a log closer than
                    // that to the key's last emit is suppressed.
                    val minInterval = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
                    // Outside the interval, an identical message within the dedup window of the
                    // last one is suppressed, and a different message is emitted.
                    if (minInterval > 0L && now - state.lastTs.get() < minInterval) {
                        state.suppressed.incrementAndGet()
                    } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
                        val msg = message()
                        if (msg == AppLog.lastMsgMap[key]) {
                            state.suppressed.incrementAndGet()
                        } else {
                            AppLog.emitWithState(level, "RegVM", opts, now, state, key, msg)
                        }
                    } else {
                        AppLog.emitWithState(level, "RegVM", opts, now, state, key, message())
                    }
                }
                // Sends the trimmed username as given, with no case change, unlike the identifier
                // check.
                val resp = backendApi.checkIfUserExist(uname)
                val exist = if (resp.exist) 1 else 0
                // `usernameOk` is the inverse of `exist`; the log records 1 for taken and 0 for
                // free.
                ui.value = ui.value.copy(usernameOk = !resp.exist, usernameChecking = false, error = null)
                // Same gate as above at INFO level, so it uses the "RegVM:INFO" key and its own
                // bucket.
                run log@{
                    val message = { "U1 ok f=$exist" }
                    val level = AppLog.Level.INFO
                    val opts = AppLog.Opts()
                    val cfg = AppLog.cfg
                    if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled("RegVM", level)) return@log
                    val now = System.currentTimeMillis()
                    val key = opts.key ?: "RegVM:${level.name}"
                    val state = AppLog.states.getOrPut(key) {
                        AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
                    }
                    opts.onceKey?.let { if (!AppLog.onceKeys.add(it)) return@log }
                    opts.everyNth?.let { if (state.counter.incrementAndGet() % maxOf(1, it) != 0) return@log }
                    val sample = opts.sample ?: cfg.sampling[level]
                    if (sample != null && sample >= 0.0 && sample <= 1.0 &&
                        ThreadLocalRandom.current().nextDouble() > sample) return@log
                    if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                        if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                            state.windowStart.set(now)
                            state.tokens.set(cfg.burstAllow)
                        }
                        if (state.tokens.getAndDecrement() <= 0) {
                            state.tokens.incrementAndGet()
                            state.suppressed.incrementAndGet()
                            return@log
                        }
                    }
                    val minInterval = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
                    if (minInterval > 0L && now - state.lastTs.get() < minInterval) {
                        state.suppressed.incrementAndGet()
                    } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
                        val msg = message()
                        if (msg == AppLog.lastMsgMap[key]) {
                            state.suppressed.incrementAndGet()
                        } else {
                            AppLog.emitWithState(level, "RegVM", opts, now, state, key, msg)
                        }
                    } else {
                        AppLog.emitWithState(level, "RegVM", opts, now, state, key, message())
                    }
                }
            } catch (e: Exception) {
                toast("用户名校验失败，请稍后重试")
                ui.value = ui.value.copy(usernameOk = null, usernameChecking = false, error = null)
                // This failure path also catches any exception raised by the request or the
                // logging. It resets `usernameOk` to null rather than false, so a failed check is
                // not shown as a taken name.
                run log@{
                    val opts = AppLog.Opts(throwable = e)
                    val level = AppLog.Level.WARN
                    val cfg = AppLog.cfg
                    if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled("RegVM", level)) return@log
                    val now = System.currentTimeMillis()
                    val key = opts.key ?: "RegVM:${level.name}"
                    val state = AppLog.states.getOrPut(key) {
                        AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
                    }
                    opts.onceKey?.let { if (!AppLog.onceKeys.add(it)) return@log }
                    opts.everyNth?.let { if (state.counter.incrementAndGet() % maxOf(1, it) != 0) return@log }
                    val sample = opts.sample ?: cfg.sampling[level]
                    if (sample != null && sample >= 0.0 && sample <= 1.0 &&
                        ThreadLocalRandom.current().nextDouble() > sample) return@log
                    if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                        if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                            state.windowStart.set(now)
                            state.tokens.set(cfg.burstAllow)
                        }
                        if (state.tokens.getAndDecrement() <= 0) {
                            state.tokens.incrementAndGet()
                            state.suppressed.incrementAndGet()
                            return@log
                        }
                    }
                    val minInterval = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
                    if (minInterval > 0L && now - state.lastTs.get() < minInterval) {
                        state.suppressed.incrementAndGet()
                    } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
                        // The WARN message is a fixed literal, so dedup here compares against the
                        // exact string "U1 e".
                        if ("U1 e" == AppLog.lastMsgMap[key]) {
                            state.suppressed.incrementAndGet()
                        } else {
                            AppLog.emitWithState(level, "RegVM", opts, now, state, key, "U1 e")
                        }
                    } else {
                        AppLog.emitWithState(level, "RegVM", opts, now, state, key, "U1 e")
                    }
                }
            }
        }
    }

    /**
     * Unlike `checkUsername`, this updates `emailOk` and `emailChecking` and reports each outcome
     * through `regLog` rather than inline copies.
     */
    fun checkIdentifier(identifier: String) {
        val raw = identifier.trim()
        if (raw.isEmpty()) {
            ui.value = ui.value.copy(
                emailChecking = false,
                emailOk = null,
            )
            return
        }
        // An unparseable identifier clears the result silently, with no toast and no request.
        val parsed = parseContactId(raw) ?: run {
            ui.value = ui.value.copy(
                emailChecking = false,
                emailOk = null,
            )
            return
        }

        // The identifier is normalized the same way `register` and `sendCodeUnified` send it:
        // lowercase email, or the converted phone form.
        viewModelScope.launch {
            try {
                // 标记正在校验
                ui.value = ui.value.copy(emailChecking = true)
                regLog(AppLog.Level.DEBUG, AppLog.Opts()) { "I1 begin len=${raw.length}" }

                // 标准化：email 转小写；手机号转为 CloudBase 格式
                val normalized = when (parsed) {
                    is ContactId.Email -> parsed.value.lowercase()
                    is ContactId.Phone -> toCloudbasePhoneNumber(parsed.e164)
                    else -> raw
                }

                // 调后端
                val res: CheckExistResp = backendApi.checkIfUserExist(normalized)
                // `emailOk` becomes true only when the identifier is not yet registered, meaning
                // `resF` is 0.
                val resF = if (res.exist) 1 else 0

                // 更新状态：已存在则无需注册
                ui.value = ui.value.copy(
                    emailChecking = false,
                    emailOk = (resF == 0),
                )
                regLog(AppLog.Level.INFO, AppLog.Opts()) { "I1 ok f=$resF ch=${channelLabel(parsed)}" }


            } catch (e: Exception) {
                toast("邮箱/手机号校验失败，请稍后重试")
                ui.value = ui.value.copy(
                    emailChecking = false,
                    emailOk = null
                )
                regLog(AppLog.Level.WARN, AppLog.Opts(throwable = e)) { "I1 e" }
            }
        }
    }

    /** 以 "RegVM" 为 tag 写日志：开关、一次性、每 N 次、采样、突发限流、最小间隔与去重 */
    private inline fun regLog(level: AppLog.Level, opts: AppLog.Opts, message: () -> String) {
        // Shared gate, in order: enable, level and tag switch; once-key; every-Nth; sampling;
        // burst bucket; minimum interval; dedup; emit. Because it is `inline`, the `return`
        // statements exit `regLog` itself, and `message` runs only on the dedup or emit paths.
        val log = AppLog
        val cfg = log.cfg
        // A disabled tag returns before any state is created, so suppressed counts cover only
        // gated-on calls.
        if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled("RegVM", level)) return
        val now = System.currentTimeMillis()
        val key = opts.key ?: "RegVM:${level.name}"
        val state = log.states.getOrPut(key) {
            AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
        }
        opts.onceKey?.let { if (!AppLog.onceKeys.add(it)) return }
        // The counter advances only when `everyNth` is set, so plain calls do not shift the N-th
        // cycle.
        opts.everyNth?.let { if (state.counter.incrementAndGet() % maxOf(1, it) != 0) return }
        val sample = opts.sample ?: cfg.sampling[level]
        // A missing rate or one outside [0,1] means no sampling, and every call passes this step.
        if (sample != null && sample >= 0.0 && sample <= 1.0 && ThreadLocalRandom.current().nextDouble() > sample) return
        if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
            if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                state.windowStart.set(now)
                state.tokens.set(cfg.burstAllow)
            }
            // `getAndDecrement` returns the value before it decrements; `<= 0` means the bucket
            // was already empty, so the increment puts back the token just taken.
            if (state.tokens.getAndDecrement() <= 0) {
                state.tokens.incrementAndGet()
                state.suppressed.incrementAndGet()
                return
            }
        }
        val minInterval = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
        // The interval check wins over dedup: a repeat inside the interval is suppressed without
        // ever building the message.
        if (minInterval > 0L && now - state.lastTs.get() < minInterval) {
            state.suppressed.incrementAndGet()
        } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
            // The message is built here only to compare it with the last text stored for this key.
            val msg = message()
            if (msg == log.lastMsgMap[key]) {
                state.suppressed.incrementAndGet()
            } else {
                log.emitWithState(level, "RegVM", opts, now, state, key, msg)
            }
        } else {
            log.emitWithState(level, "RegVM", opts, now, state, key, message())
        }
    }

    /** 统一发送验证码：控制“发送中 / 60s 冷却”，并将 identifier 路由到 email 或 phone_number */
    fun sendCodeUnified(
        identifier: String,
        captchaOk: Boolean,
        captchaToken: String?
    ) {
        // Checks run in this order: graphic captcha, identifier format, then the send guard. Each
        // failure clears `error`, shows a toast and logs a code: g=1, g=2 or g=3.
        if (!captchaOk) {
            toast("请先完成图形验证码")
            ui.value = ui.value.copy(error = null)
            AppLog.d(TAG) { "C1 g=1" }
            return
        }
        // The identifier is parsed as passed, without the `trim` applied in `register` and the
        // checks.
        val parsed = parseContactId(identifier)
        if (parsed == null) {
            toast("请输入正确的邮箱或手机号")
            ui.value = ui.value.copy(error = null)
            AppLog.d(TAG) { "C1 g=2" }
            return
        }

        // 统一限流
        val (hit, msg) = SendGuard.canSend(when (parsed) {
            is ContactId.Email -> parsed.value
            is ContactId.Phone -> parsed.e164
        })
        // The guard gets the raw email or E.164 phone, not the converted phone form sent to the
        // server. A refusal with no message falls back to the generic "too frequent" text.
        if (!hit) {
            toast(msg ?: "操作太频繁，请稍后再试")
            ui.value = ui.value.copy(error = null)
            AppLog.i(TAG) { "C1 g=3 ch=${channelLabel(parsed)}" }
            return
        }

        // `loading` stays true from here until the response or an error.
        viewModelScope.launch {
            try {
                ui.value = ui.value.copy(loading = true, error = null)
                AppLog.i(TAG) { "C1 go ch=${channelLabel(parsed)}" }

                // Both channels send target "NOT_USER"; only the field filled in differs, email or
                // phone_number.
                val resp = when (parsed) {
                    is ContactId.Email -> backendApi.sendVerification(
                        SendCodeReq(
                            email = parsed.value,
                            target = "NOT_USER"
                        ),
                        deviceId
                    )

                    is ContactId.Phone -> backendApi.sendVerification(
                        SendCodeReq(
                            phone_number = toCloudbasePhoneNumber(parsed.e164),
                            target = "NOT_USER"
                        ),
                        deviceId
                    )
                }


                // `verificationId` from this response is what `register` later reads. `isUser` is
                // true only for an explicit true, so a null `is_user` counts as false.
                ui.value = ui.value.copy(
                    loading = false,
                    sendCountdown = 60,
                    verificationId = resp.verification_id,
                    isUser = (resp.is_user == true),
                    error = null
                )
                AppLog.i(TAG) { "C1 ok isUser=${if (resp.is_user == true) 1 else 0}" }

                // 60s 倒计时
                launch { sendCodeUnifiedFollowUp() }
            } catch (e: HttpException) {
                // Error bodies are read defensively; a failed read becomes null, and the message
                // then comes from the HTTP status.
                val code = e.code()
                val body = try {
                    e.response()?.errorBody()?.string()
                } catch (_: Throwable) {
                    null
                }

                toast(mapServerErrorToUserMessage(code, body))
                ui.value = ui.value.copy(loading = false, error = null)
                AppLog.e(TAG, AppLog.Opts(throwable = e)) { "C1 http=${code}" }
            } catch (t: Throwable) {
                // Cancellation is rethrown before any other throwable is mapped to a message.
                if (t is CancellationException) throw t
                toast(mapThrowableToUserMessage(t))
                ui.value = ui.value.copy(loading = false, error = null)
                AppLog.e(TAG, AppLog.Opts(throwable = t)) { "C1 e" }
            }
        }
    }

    /**
     * Counts down on its own coroutine in `viewModelScope`, so it keeps running after the send
     * coroutine returns.
     */
    private fun sendCodeUnifiedFollowUp() {
        viewModelScope.launch {
            try {
                val delaySec = 60.0
                // 最多 300*1000 的冷却
                val delayMs = (delaySec * 1000).toLong().coerceIn(0L, 300_000L)
                // The loop shows 60, 59 down to 1, one per second, then the line below sets 0;
                // roughly 60 s in total.
                var remain = (delayMs / 1000).toInt()
                while (remain > 0) {
                    ui.value = ui.value.copy(sendCountdown = remain)
                    delay(1000); remain--
                }
                ui.value = ui.value.copy(sendCountdown = 0) // 冷却结束，隐藏H5验证码按钮

            } catch (e: HttpException) {
                val code = e.code()
                val body = try {
                    e.response()?.errorBody()?.string()
                } catch (_: Throwable) {
                    null
                }
                toast(mapServerErrorToUserMessage(code, body))
                ui.value = ui.value.copy(loading = false, sendCountdown = 0)
            } catch (t: Throwable) {
                if (t is CancellationException) throw t
                toast("网络错误，请稍后再试")
                ui.value = ui.value.copy(loading = false, sendCountdown = 0)
            }
        }
    }

    /**
     * Clears the username result and any error, so the next check starts from the "unchecked"
     * state.
     */
    fun resetUsernameCheck() {
        ui.value = ui.value.copy(error = null, usernameChecking = false, usernameOk = null)
    }

    /**
     * Same reset for the email or phone result.
     */
    fun resetIdentifierCheck() {
        ui.value = ui.value.copy(error = null, emailChecking = false, emailOk = null)
    }

    /**
     * Last fallback in error mapping; an unlisted status such as 502 gives "请求失败（502）" with the
     * number.
     */
    private fun defaultMsgByHttp(statusCode: Int): String {
        return when (statusCode) {
            400 -> "请求参数有误，请检查后再试"
            401 -> "登录状态已失效，请重新登录"
            403 -> "没有权限执行该操作"
            404 -> "服务不存在或已下线"
            429 -> "操作太频繁，请稍后再试"
            500 -> "服务器开小差了，请稍后再试"
            501 -> "服务暂不支持该操作，请升级 App 或稍后再试"
            else -> "请求失败（$statusCode）"
        }
    }

    /**
     * Strip noisy tokens like "%!(EXTRA string=...)" and normalize whitespace.
     * If after cleaning the message is empty (or looks like an HTTP phrase), return null.
     */
    private fun sanitizeServerMessage(raw: String?): String? {
        // Null, empty or whitespace-only input gives null.
        val s0 = raw?.trim()
        if (s0.isNullOrBlank()) return null

        // Text starting with "HTTP", for example "HTTP 400 Bad Request", counts as a transport
        // phrase and gives null.
        if (s0.startsWith("HTTP", ignoreCase = true)) {
            return null
        }

        // "bad  input %!(EXTRA string=x)" becomes "bad input": the EXTRA markers are removed and
        // runs of whitespace collapse to one space.
        val cleaned = s0
            .replace(Regex("""%!\(EXTRA[^)]*\)"""), "")
            .trim()
            .replace(Regex("""\s+"""), " ")
            .trim()

        return cleaned.takeIf { it.isNotBlank() }
    }

    /**
     * Accepts either a JSON object or an array whose first element is an object, for example
     * `[{"code":"x"}]` gives `{"code":"x"}`; anything else gives null.
     */
    private fun parseObjOrNull(bodyText: String?): JSONObject? {
        val s = bodyText?.trim()
        if (s.isNullOrBlank()) return null

        // Parse errors are caught by `runCatching`, so bad JSON only leads to the HTTP-status
        // fallback.
        return runCatching { JSONObject(s) }.getOrNull()
            ?: runCatching {
                val arr = JSONArray(s)
                if (arr.length() > 0 && arr.opt(0) is JSONObject) arr.optJSONObject(0) else null
            }.getOrNull()
    }

    /**
     * Returns the value of the first listed key that holds a non-blank String; numbers and other
     * types are skipped.
     */
    private fun JSONObject.readStr(vararg keys: String): String? {
        for (k in keys) {
            val v = opt(k)
            if (v is String && v.isNotBlank()) return v
        }
        return null
    }

    /**
     * Map server error to a user-friendly message.
     * Priority:
     * 1) parse JSON code/error
     * 2) sanitized JSON error_description, else sanitized JSON message
     * 3) fallback by HTTP status code (no bodyText appended)
     */
    private fun mapServerErrorToUserMessage(httpCode: Int, bodyText: String?): String {
        // The raw body is kept so `invalid_argument` can still be matched when the JSON has no
        // description or message.
        val body = bodyText?.trim().orEmpty()
        val obj = parseObjOrNull(bodyText)

        // `code` takes priority over `error` as the lookup key, for example
        // `{"code":"user_exists","error":"x"}` maps to "already registered".
        val jsonCode = obj?.optNullableString("code")?.takeIf { it.isNotBlank() }
        val jsonMsg = obj?.optNullableString("message")?.takeIf { it.isNotBlank() }
        // If cleaning yields null, the raw message is kept, so a message that starts with "HTTP"
        // can still be shown.
        val sanitizedJsonMsg = sanitizeServerMessage(jsonMsg) ?: jsonMsg

        // Fields inside a nested "raw" object win over top-level fields of the same name.
        val rawObj = obj?.optJSONObject("raw")
        val jsonError = rawObj?.optNullableString("error")?.takeIf { it.isNotBlank() }
            ?: obj?.optNullableString("error")?.takeIf { it.isNotBlank() }

        val jsonErrorDesc = rawObj?.optNullableString("error_description")?.takeIf { it.isNotBlank() }
            ?: obj?.optNullableString("error_description")?.takeIf { it.isNotBlank() }
        val sanitizedErrorDesc = sanitizeServerMessage(jsonErrorDesc) ?: jsonErrorDesc

        // Step 1: known codes map to fixed messages. An unknown or missing key falls through to
        // the text-based steps.
        val key = jsonCode ?: jsonError
        when (key) {
            "invalid_argument" -> {
                // The unsanitized description, then the message, then the whole body is scanned.
                // For example "verification code invalid" maps to the wrong-code message.
                val raw = jsonErrorDesc ?: jsonMsg ?: body
                val mapped = mapInvalidArgumentToUserMessage(raw)
                if (mapped != null) return mapped
                return "请求参数有误，请检查输入后重试"
            }
            "unimplemented" -> return "当前服务暂未开放该功能，请稍后再试或联系管理员"
            "too_many_requests", "rate_limit_exceeded" -> return "操作太频繁，请稍后再试"
            "user_exists", "user_already_exists" -> return "该邮箱/手机号已注册，请直接登录"
            "username_already_exists" -> return "用户名已被占用，请更换"
            "invalid_username_or_password" -> return "用户名或密码错误"
            "user_not_found" -> return "账号不存在，请先注册"
            "invalid_verification_code", "verification_code_invalid", "verification_code_error" -> return "验证码错误，请重新输入"
            "verification_code_expired", "verification_token_expired" -> return "验证码已过期，请重新获取"
            else -> Unit
        }

        // Step 2: the cleaned description is preferred over the cleaned message.
        val pick = sanitizedErrorDesc ?: sanitizedJsonMsg
        val lower = pick?.lowercase().orEmpty()

        // Clock-skew and appId hints are checked before showing server text, so those cases always
        // get the fixed local message.
        if (lower.contains("requireskewok") || lower.contains("time skew") || lower.contains("skew")) {
            return "设备时间不正确，请开启自动时间/时区后重试"
        }
        if (lower.contains("appid")) {
            return "配置错误：缺少或非法 appId，请更新 App 或联系管理员"
        }

        // Server text is shown as is when present; only with no usable text does the HTTP status
        // decide.
        if (!pick.isNullOrBlank()) return pick

        return defaultMsgByHttp(httpCode)
    }

    /**
     * Returns null only for blank input; otherwise some message is always returned, falling back
     * to the cleaned input or the raw input.
     */
    private fun mapInvalidArgumentToUserMessage(msg: String?): String? {
        val s = msg?.trim()
        if (s.isNullOrBlank()) return null
        val lower = s.lowercase()

        // Expiry is checked first, so "password expired" gives the code-expired message rather
        // than the password one.
        if (lower.contains("token expires") || lower.contains("token expired") ||
            lower.contains("verification_token_expired") || lower.contains("expired") ||
            lower.contains("expires") || lower.contains("过期")
        ) {
            return "验证码已过期，请重新获取"
        }

        // Both branches return the same wrong-code message, so any mention of a verification code
        // maps to it.
        if (lower.contains("验证码") || (lower.contains("verification") && lower.contains("code"))) {
            if (lower.contains("无效") || lower.contains("错误") || lower.contains("不正确") || lower.contains("invalid")) {
                return "验证码错误，请重新输入"
            }
            return "验证码错误，请重新输入"
        }

        // Later checks run in order: email, phone, username, password, appId. The first keyword
        // found wins.
        if (lower.contains("email") || lower.contains("邮箱")) {
            return "邮箱格式不正确，请检查后重试"
        }
        if (lower.contains("phone") || lower.contains("手机号")) {
            return "手机号格式不正确，请检查后重试"
        }
        if (lower.contains("username") || lower.contains("用户名")) {
            return "用户名不合法，请检查后重试"
        }
        if (lower.contains("password") || lower.contains("密码")) {
            return "密码不符合要求，请检查后重试"
        }
        if (lower.contains("appid")) {
            return "配置错误：缺少或非法 appId，请更新 App 或联系管理员"
        }

        // Unmatched text is shown after cleaning; if cleaning yields null, the trimmed input is
        // returned.
        return sanitizeServerMessage(s) ?: s
    }

    /**
     * Subclasses are tested before `IOException`, since unknown-host and timeout errors are both
     * `IOException` subtypes.
     */
    private fun mapThrowableToUserMessage(t: Throwable): String {
        return when (t) {
            is UnknownHostException -> "网络不可用，请检查网络后重试"
            is SocketTimeoutException -> "请求超时，请稍后再试"
            is IOException -> "网络异常，请稍后再试"
            else -> "请求失败，请稍后重试"
        }
    }
}
