/*
 * Runs a forgot-password flow. checkEmailExists trims and roughly checks an address, asks the
 * cloud member service whether it is registered, and records the answer in emailExists. sendCode
 * goes on only when the captcha passed and that flag is true; it then requests a code, stores the
 * verification id and starts a 60-second resend countdown. Every result is written into the single
 * Compose state ui as a modified copy, so fields that are not touched keep their values. Failures
 * become toasts through the mapping helpers, and logging goes either straight to AppLog or through
 * the private log gate.
 */
package com.dormerex.NewTuner.ui.settings

import android.app.Application
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dormerex.NewTuner.data.remote.CloudBaseService
import com.dormerex.NewTuner.data.remote.SendCodeReq
import com.dormerex.NewTuner.logging.AppLog
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import retrofit2.HttpException

/**
 * 忘记密码：邮箱存在性检查/验证码发送
 * - 错误分组上报：fp.e1(检查) / fp.e2(验证码)
 */
class ForgotPasswordViewModel(
    app: Application,
    private val deviceId: String
) : AndroidViewModel(app) {

    val ui: MutableState<ForgotPwdUiState> = mutableStateOf(ForgotPwdUiState())

    /** UI 辅助：显示短提示 */
    private fun toast(msg: String) =
        Toast.makeText(getApplication(), msg, Toast.LENGTH_SHORT).show()

    /** 启动/续发验证码的倒计时 */
    private var timerJob: Job? = null
    /**
     * Cancelling the previous job first means only one loop writes resendSecLeft. Example with
     * seconds = 3: the loop sets 3, then 2 after one second and 1 after two seconds; after three
     * seconds it reads 1, breaks and writes 0. A value of 1 or less reaches 0 after the first
     * delay.
     */
    fun startSendCountdown(seconds: Int) {
        timerJob?.cancel()
        timerJob = viewModelScope.launch {
            ui.value = ui.value.copy(resendSecLeft = seconds)
            while (true) {
                delay(1000)
                val left = ui.value.resendSecLeft
                if (left <= 1) break
                ui.value = ui.value.copy(resendSecLeft = left - 1)
            }
            ui.value = ui.value.copy(resendSecLeft = 0)
        }
    }

    /** 校验①：邮箱是否注册 */
    fun checkEmailExists(email: String) {
        val e = email.trim()
        // The format check only requires non-empty text containing '@'. Failing it clears
        // emailExists, so a later sendCode is refused.
        if (e.isEmpty() || !e.contains("@")) {
            toast("请输入正确的邮箱格式")
            ui.value = ui.value.copy(emailExists = null)
            viewModelScope.launch {
                AppLog.warn(
                    "ForgotPwdVM",
                    msgTag = "fp.e1/fmt",
                    throttleMs = 1000L,
                    dedupWindowMs = 5000L
                ) { "email invalid format" }
            }
            return
        }
        viewModelScope.launch {
            // Resetting emailExists to null before the request blocks sendCode while the lookup is
            // in flight. Success is inferred only from findByEmail returning without throwing, and
            // its result is unused.
            ui.value = ui.value.copy(isLoading = true, emailExists = null)
            try {
                CloudBaseService.member.findByEmail(email = e, deviceId = deviceId)
                ui.value = ui.value.copy(isLoading = false, emailExists = true)
            } catch (e: HttpException) {
                val code = e.code()
                // runCatching turns a failed error-body read into null instead of letting it
                // escape the handler.
                val body = runCatching { e.response()?.errorBody()?.string() }.getOrNull()
                val msg = mapServerErrorToUserMessage(code, body)
                toast(msg)
                ui.value = ui.value.copy(isLoading = false, emailExists = null)
                AppLog.error(
                    "ForgotPwdVM", e,
                    msgTag = "fp.e1/http",
                    throttleMs = 1000L,
                    dedupWindowMs = 5000L
                ) { "findByEmail http=$code" }
            } catch (t: Throwable) {
                toast(mapThrowableToUserMessage(t))
                ui.value = ui.value.copy(isLoading = false, emailExists = null)
                AppLog.error(
                    "ForgotPwdVM", t,
                    onceKey = "fp.e1/once:${e.lowercase()}",   // 避免同一邮箱刷屏
                    minIntervalMs = 1500L                       // 输入抖动也限流
                ) { "findByEmail threw" }
            }
        }
    }

    /** 校验②：发送验证码（USER） */
    fun sendCode(email: String, captchaOk: Boolean, captchaToken: String?) {
        // Preconditions are checked in order: captcha first, then emailExists. Both null and false
        // refuse, and every refusal clears captchaTicket.
        if (!captchaOk) {
            toast("请先完成图形验证码")
            ui.value = ui.value.copy(captchaTicket = null)
            log(AppLog.Level.WARN, AppLog.Opts()) { "fp.e2/x1" }
            return
        }
        val exists = ui.value.emailExists
        if (exists != true) {
            toast("该账号未注册，无法找回密码")
            ui.value = ui.value.copy(captchaTicket = null)
            log(AppLog.Level.WARN, AppLog.Opts()) { "fp.e2/x2" }
            return
        }
        viewModelScope.launch {
            log(AppLog.Level.DEBUG, AppLog.Opts()) { "fp.e2/in" }
            try {
                ui.value = ui.value.copy(isLoading = true, captchaTicket = null)
                val resp = CloudBaseService.member.sendVerification(
                    body = SendCodeReq(null, email = email.trim(), role = "USER"),
                    deviceId = deviceId,
                    captcha = captchaToken
                )
                // Only an explicit false stops here. A null is_user falls through to the success
                // path.
                if (resp.is_user == false) {
                    toast("该账号未注册，无法发送验证码")
                    ui.value = ui.value.copy(isLoading = false, captchaTicket = null)
                    log(AppLog.Level.WARN, AppLog.Opts()) { "fp.e2/x3" }
                    return@launch
                }
                ui.value = ui.value.copy(
                    isLoading = false,
                    verificationId = resp.verification_id,
                    captchaTicket = null
                )
                log(AppLog.Level.INFO, AppLog.Opts()) { "fp.e2/ok" }
                // The countdown starts only after a successful send, never on errors.
                startSendCountdown(60)
            } catch (e: HttpException) {
                val bodyText = runCatching { e.response()?.errorBody()?.string() }.getOrNull()
                toast(mapServerErrorToUserMessage(e.code(), bodyText))
                ui.value = ui.value.copy(isLoading = false, captchaTicket = null)
                log(AppLog.Level.ERROR, AppLog.Opts(key = "fp.e2.err", throwable = e)) { "fp.e2/err" }
            } catch (t: Throwable) {
                toast(mapThrowableToUserMessage(t))
                ui.value = ui.value.copy(isLoading = false, captchaTicket = null)
                log(AppLog.Level.ERROR, AppLog.Opts(key = "fp.e2.err", throwable = t)) { "fp.e2/err" }
            }
        }
    }

    /** 按 AppLog 配置做开关、once、每 N 次、采样、突发限流、最小间隔与去重后输出日志 */
    private fun log(level: AppLog.Level, opts: AppLog.Opts, msg: () -> String) {
        val cfg = AppLog.cfg
        // This is the global gate: logging switched off, a level below the minimum, or a per-tag
        // toggle drops the message before any per-key state is created.
        if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled(TAG, level)) return
        val now = System.currentTimeMillis()
        // Without an explicit key, all calls at one level share the state "ForgotPwdVM:LEVEL". The
        // two error paths share "fp.e2.err".
        val key = opts.key ?: "$TAG:${level.name}"
        val state = AppLog.states.getOrPut(key) {
            AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
        }
        val onceKey = opts.onceKey
        // When add reports the key already present, the message is dropped for as long as the set
        // keeps it.
        if (onceKey != null && !AppLog.onceKeys.add(onceKey)) return
        val everyNth = opts.everyNth
        // Example with everyNth = 3: counts 1 and 2 are dropped and 3 passes. Values below 1 act
        // as 1.
        if (everyNth != null && state.counter.incrementAndGet() % maxOf(1, everyNth) != 0) return
        val sample = opts.sample ?: cfg.sampling[level]
        // A sample rate outside 0..1 is ignored. With 0.25, a message passes only when the random
        // draw is at most 0.25.
        if (sample != null && sample >= 0.0 && sample <= 1.0 &&
            ThreadLocalRandom.current().nextDouble() > sample
        ) return
        // This is a per-key token window. Example with burstAllow = 5: the first five calls take
        // tokens 5 to 1; the sixth reads 0, puts the token back so the count never goes negative,
        // and is counted as suppressed until the window resets.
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
        val minIntervalMs = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
        if (minIntervalMs > 0L && now - state.lastTs.get() < minIntervalMs) {
            state.suppressed.incrementAndGet()
            return
        }
        // Inside the dedup window, msg() is evaluated and dropped if it matches the last text for
        // this key. Outside the window it is emitted without comparison.
        if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
            val text = msg()
            if (text == AppLog.lastMsgMap[key]) {
                state.suppressed.incrementAndGet()
                return
            }
            AppLog.emitWithState(level, TAG, opts, now, state, key, text)
            return
        }
        AppLog.emitWithState(level, TAG, opts, now, state, key, msg())
    }

    companion object {
        private const val TAG = "ForgotPwdVM"
    }
}
