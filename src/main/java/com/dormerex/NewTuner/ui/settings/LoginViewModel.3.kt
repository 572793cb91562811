/*
 * Runs password sign-in: signInByPassword launches a coroutine in viewModelScope that checks the
 * input, calls the member signIn API with the device id, passes the response to AuthAfterLogin,
 * tries a user sync, and then sends LoginSuccess. _ui holds isLoading true for the whole attempt,
 * and failures reach the user through toast rather than through the error field. Each step logs
 * through emit, which filters against AppLog's global config and per-key state before handing off
 * to AppLog.emitWithState.
 */
package com.dormerex.NewTuner.ui.settings

import android.app.Application
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dormerex.NewTuner.core.DeviceId
import com.dormerex.NewTuner.data.auth.AuthAfterLogin
import com.dormerex.NewTuner.data.remote.CloudBaseService
import com.dormerex.NewTuner.data.remote.SignInReq
import com.dormerex.NewTuner.data.remote.member.SyncUserReq
import com.dormerex.NewTuner.logging.AppLog
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import retrofit2.HttpException

class LoginViewModel(application: Application) : AndroidViewModel(application) {
    private val _ui = MutableStateFlow(LoginUiState())
    private val _events = Channel<LoginUiEvent>(Channel.BUFFERED)

    fun signInByPassword(username: String, password: String) {
        viewModelScope.launch {
            // Clears any earlier error before the attempt, so a retry starts from a clean state.
            _ui.value = _ui.value.copy(isLoading = true, error = null)
            val loginHint = username.trim()
            emit(AppLog.Level.INFO, AppLog.Opts(key = "pwd:enter", minIntervalMs = 1_000, payload = mapOf("u_hint" to maskIdentifierForLog(loginHint))), "L-PWD-01")
            try {
                // Empty input throws here, so it goes to the generic Throwable catch below and is
                // reported with a toast like any other failure.
                if (loginHint.isEmpty() || password.isEmpty()) throw IllegalArgumentException("请输入用户名和密码")

                val deviceId = DeviceId.get(getApplication())
                emit(AppLog.Level.DEBUG, AppLog.Opts(key = "pwd:ready", minIntervalMs = 1_000, payload = mapOf("dev_hint" to deviceId.take(6), "mode" to "pwd")), "L-PWD-02")

                val api = CloudBaseService.member

                val resp = api.signIn(SignInReq(loginHint, null, password), deviceId)
                emit(AppLog.Level.INFO, AppLog.Opts(key = "pwd:token", minIntervalMs = 1_000, payload = mapOf("u_hint" to maskIdentifierForLog(loginHint))), "L-PWD-03")

                AuthAfterLogin.handle(getApplication(), resp, loginHint)

                emit(AppLog.Level.DEBUG, AppLog.Opts(key = "pwd:syncUser:start", minIntervalMs = 2_000), "L-PWD-04")

                // runCatching makes the sync best-effort: a failure is only logged, and login
                // still succeeds.
                runCatching {
                    CloudBaseService.member.syncUser(
                        SyncUserReq(
                            deviceId = deviceId,
                            hwModel = Build.MODEL,
                            androidVersion = "android",
                            appVersion = appVersionName(),
                            accessToken = resp.access_token,
                            refreshToken = resp.refresh_token
                        )
                    )
                }.onFailure { t ->
                    emit(AppLog.Level.WARN, AppLog.Opts(key = "pwd:syncUser:fail", minIntervalMs = 10_000, throwable = t), "L-PWD-05")
                }.onSuccess {
                    emit(AppLog.Level.INFO, AppLog.Opts(key = "pwd:syncUser:ok", minIntervalMs = 5_000), "L-PWD-06")
                }

                _ui.value = _ui.value.copy(isLoading = false, error = null)
                emit(AppLog.Level.INFO, AppLog.Opts(key = "pwd:ok", minIntervalMs = 1_000, payload = mapOf("u_hint" to maskIdentifierForLog(loginHint))), "L-PWD-07")
                // trySend does not suspend, and the channel is BUFFERED, so the event waits there
                // until a collector reads it.
                _events.trySend(LoginUiEvent.LoginSuccess)
            } catch (e: HttpException) {
                // A failure while reading the error body becomes null, so mapping and logging can
                // still go ahead without the body.
                val bodyText = try { e.response()?.errorBody()?.string() } catch (_: Throwable) { null }
                val msg = mapServerErrorToUserMessage(e.code(), bodyText)
                toast(msg)
                // When there is no body, the log falls back to the code and message. Either text
                // is cut to 32 characters, so "HTTP 401 Unauthorized" passes unchanged.
                val shortBody = (bodyText ?: "HTTP ${e.code()} ${e.message()}").take(32)
                emit(AppLog.Level.ERROR, AppLog.Opts(key = "pwd:http", minIntervalMs = 2_000, throwable = e, payload = mapOf("code" to e.code(), "msg_short" to shortBody)), "L-PWD-ERR-HTTP")
                _ui.value = _ui.value.copy(isLoading = false, error = null)
            } catch (e: CancellationException) {
                // Cancellation is rethrown so that it is not handled by the Throwable branch
                // below.
                throw e
            } catch (t: Throwable) {
                val msg = mapThrowableToUserMessage(t)
                toast(msg)
                emit(AppLog.Level.ERROR, AppLog.Opts(key = "pwd:unknown", minIntervalMs = 2_000, throwable = t), "L-PWD-ERR-UNK")
                _ui.value = _ui.value.copy(isLoading = false, error = null)
            }
        }
    }

    // Logs under the "LoginVM" tag with once-only, every-nth, sampling, burst, interval and de-duplication limits.
    private fun emit(level: AppLog.Level, opts: AppLog.Opts, code: String) {
        val cfg = AppLog.cfg
        if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled("LoginVM", level)) return
        val now = System.currentTimeMillis()
        val key = opts.key ?: "LoginVM:${level.name}"
        // Per-key state is created lazily, starting with a full token bucket (burstAllow) and a
        // window that begins now.
        val st = AppLog.states.getOrPut(key) { AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now)) }
        opts.onceKey?.let { if (!AppLog.onceKeys.add(it)) return }
        // The counter is shared per key, and n at or below zero is treated as 1. With n=3, only
        // the 3rd, 6th and later multiples pass.
        opts.everyNth?.let { n -> if (st.counter.incrementAndGet() % max(1, n) != 0) return }
        val sample = opts.sample ?: cfg.sampling[level]
        // A sample rate outside 0..1 is ignored. With 0.25, a draw above 0.25 drops the message,
        // so roughly a quarter pass.
        if (sample != null && sample in 0.0..1.0) { if (ThreadLocalRandom.current().nextDouble() > sample) return }
        if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0) {
            // Once the window has elapsed, the bucket refills to burstAllow.
            if (now - st.windowStart.get() >= cfg.burstWindowMs) { st.windowStart.set(now); st.tokens.set(cfg.burstAllow) }
            // The decrement is undone when the bucket is already empty, so tokens never drops
            // below zero. With burstAllow=3, the fourth call in a window is suppressed.
            if (st.tokens.getAndDecrement() <= 0) { st.tokens.incrementAndGet(); st.suppressed.incrementAndGet(); return }
        }
        val minInterval = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
        // The once, every-nth and sampling drops above do not count as suppressed. Only burst,
        // interval and dedup drops do.
        if (minInterval > 0 && now - st.lastTs.get() < minInterval) { st.suppressed.incrementAndGet(); return }
        if (cfg.dedupWindowMs > 0 && now - st.lastMsgTs.get() <= cfg.dedupWindowMs) {
            // Within the dedup window, a message is dropped only when the key's last code equals
            // this code. A different code under the same key still passes.
            if (AppLog.lastMsgMap[key] == code) { st.suppressed.incrementAndGet(); return }
        }
        AppLog.emitWithState(level, "LoginVM", opts, now, st, key, code)
    }
}
