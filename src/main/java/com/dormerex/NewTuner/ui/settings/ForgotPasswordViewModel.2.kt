/*
 * Backs a forgot-password screen by asking the cloud member service whether an email is registered
 * and publishing the answer as an immutable ForgotPwdUiState in a Compose MutableState. checkEmail
 * is the entry point: it cancels any earlier check, resets the state for blank input, and
 * otherwise launches a coroutine that sets loading, calls the server, and stores the result.
 * Failures are turned into short Chinese toasts, and the state is reset. Each stage (start,
 * success, error) goes through the same inlined AppLog gate, which keeps per-key counters in
 * AppLog's shared maps.
 */
package com.dormerex.NewTuner.ui.settings

import android.app.Application
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dormerex.NewTuner.data.remote.CloudBaseService
import com.dormerex.NewTuner.logging.AppLog
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import retrofit2.HttpException

/**
 * exists is three-valued: null means unknown or reset, and true or false is the server's answer.
 * Every change is made with copy, so each update swaps in a new instance.
 */
data class ForgotPwdUiState(
    val verifyPassed: Boolean = false,   // 验证码校验通过
    val sendCooldown: Int = 0,        // 重新发送倒计时
    val verifyCodeKey: String? = null,   // 服务端返回的 key
    val loading: Boolean = false,
    val exists: Boolean? = null,         // 邮箱是否已注册
    val error: String? = null,            // 简要错误
    val pwdChanged: Boolean = false
)

/**
 * Extends AndroidViewModel so toasts can use the Application context instead of an Activity.
 */
class ForgotPasswordViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * Compose observes this state. Writes come from viewModelScope, whose default dispatcher is
     * the main thread, so no extra synchronisation is used.
     */
    val ui: MutableState<ForgotPwdUiState> = mutableStateOf(ForgotPwdUiState())
    /**
     * Holds the in-flight email check so a newer call can cancel it before it writes a stale
     * result.
     */
    private var checkJob: Job? = null


    /**
     * Uses the application context, so the toast does not keep a reference to any Activity.
     */
    private fun toast(msg: String) {

        Toast.makeText(getApplication<Application>(), msg, Toast.LENGTH_SHORT).show()
    }

    /*—— 错误映射 ——*/
    private fun mapServerErrorToUserMessage(httpCode: Int, bodyText: String?): String = when (httpCode) {
        401 -> "验证码无效或已过期"
        409 -> "该邮箱尚未注册"
        429 -> "请求太过频繁，请稍后再试"
        in 500..599 -> "服务器开小差了，请稍后重试"
        else -> bodyText?.take(120) ?: "验证失败（$httpCode）"
    }

    /**
     * The order of the branches matters: SocketTimeoutException is a subclass of IOException, so
     * it must be tested first to get the timeout text.
     */
    private fun mapThrowableToUserMessage(t: Throwable): String = when (t) {
        is SocketTimeoutException -> "网络超时，请检查网络后重试"
        is IOException -> "网络不可用，请检查网络连接"
        else -> t.message ?: "发生未知错误"
    }

    /*——— 检查邮箱是否已注册 ———*/
    fun checkEmail(email: String) {
        // Cancels the previous check before validating, so even blank input stops an older request
        // from overwriting the state.
        checkJob?.cancel()
        val e = email.trim()
        // Blank or whitespace-only input clears loading and the result without making a network
        // call.
        if (e.isEmpty()) {
            ui.value = ui.value.copy(loading = false, exists = null, error = null)
            return
        }
        checkJob = viewModelScope.launch {
            // 日志按开关、级别、采样、突发限额、最小间隔与去重规则决定是否输出
            run {
                // The gate checks, in order: the global switch, the level priority and the per-tag
                // toggle. It then runs the per-key once, every-Nth and sampling filters, a burst
                // token bucket, a minimum interval and a dedup window.
                val level = AppLog.Level.DEBUG
                val opts = AppLog.Opts()
                val cfg = AppLog.cfg
                if (cfg.enabled && level.pri >= cfg.minLevel.pri && cfg.toggleProvider.enabled("ForgotPwdVM", level)) {
                    val now = System.currentTimeMillis()
                    val key = opts.key ?: "ForgotPwdVM:${level.name}"
                    // The first use of a key creates its KeyState with a full bucket of burstAllow
                    // tokens and a window starting now.
                    val state = AppLog.states.getOrPut(key) {
                        AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
                    }
                    val onceKey = opts.onceKey
                    // When a once key is set, add returns false if the key is already in the set,
                    // so that message is logged at most once per process.
                    if (onceKey != null && !AppLog.onceKeys.add(onceKey)) return@run
                    val everyNth = opts.everyNth
                    // With everyNth = 3, the counter reaching 1 and 2 skips the message and
                    // reaching 3 emits it. maxOf keeps a zero or negative setting from dividing by
                    // zero.
                    if (everyNth != null && state.counter.incrementAndGet() % maxOf(1, everyNth) != 0) return@run
                    val sample = opts.sample ?: cfg.sampling[level]
                    // With sample 0.25, the message goes out only when the random draw is at most
                    // 0.25. A value outside 0..1 turns sampling off instead of failing.
                    if (sample != null && sample >= 0.0 && sample <= 1.0 && ThreadLocalRandom.current().nextDouble() > sample) return@run
                    if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                        // Once a full burst window has passed since windowStart, the window
                        // restarts and the tokens are refilled.
                        if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                            state.windowStart.set(now)
                            state.tokens.set(cfg.burstAllow)
                        }
                        // getAndDecrement returns the old count. With burstAllow = 5, calls one to
                        // five see 5 down to 1 and pass. The sixth sees 0, so the decrement is
                        // undone, keeping the count at 0, and the message is counted as
                        // suppressed.
                        if (state.tokens.getAndDecrement() <= 0) {
                            state.tokens.incrementAndGet()
                            state.suppressed.incrementAndGet()
                            return@run
                        }
                    }
                    val minInterval = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
                    // A message arriving sooner than minInterval after the key's lastTs is
                    // suppressed, and only the counter moves.
                    if (minInterval > 0L && now - state.lastTs.get() < minInterval) {
                        state.suppressed.incrementAndGet()
                    } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
                        val msg = "fp.e1/in"
                        if (msg == AppLog.lastMsgMap[key]) {
                            state.suppressed.incrementAndGet()
                        } else {
                            AppLog.emitWithState(level, "ForgotPwdVM", opts, now, state, key, msg)
                        }
                    } else {
                        AppLog.emitWithState(level, "ForgotPwdVM", opts, now, state, key, "fp.e1/in")
                    }
                }
            }
            try {
                // Sets loading and clears any old error before the suspend call so the screen can
                // show progress.
                ui.value = ui.value.copy(loading = true, error = null)
                // Suspends here. If a newer checkEmail cancels this job, a CancellationException
                // comes out of this call.
                val res = CloudBaseService.member.checkIfUserExist(e)
                ui.value = ui.value.copy(loading = false, exists = res.exist, error = null)
                // The success log encodes the result as e:1 or e:0, so dedup drops a repeated
                // identical answer but still logs a changed one.
                run {
                    val level = AppLog.Level.INFO
                    val opts = AppLog.Opts()
                    val cfg = AppLog.cfg
                    if (cfg.enabled && level.pri >= cfg.minLevel.pri && cfg.toggleProvider.enabled("ForgotPwdVM", level)) {
                        val now = System.currentTimeMillis()
                        val key = opts.key ?: "ForgotPwdVM:${level.name}"
                        val state = AppLog.states.getOrPut(key) {
                            AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
                        }
                        val onceKey = opts.onceKey
                        if (onceKey != null && !AppLog.onceKeys.add(onceKey)) return@run
                        val everyNth = opts.everyNth
                        if (everyNth != null && state.counter.incrementAndGet() % maxOf(1, everyNth) != 0) return@run
                        val sample = opts.sample ?: cfg.sampling[level]
                        if (sample != null && sample >= 0.0 && sample <= 1.0 && ThreadLocalRandom.current().nextDouble() > sample) return@run
                        if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                            if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                                state.windowStart.set(now)
                                state.tokens.set(cfg.burstAllow)
                            }
                            if (state.tokens.getAndDecrement() <= 0) {
                                state.tokens.incrementAndGet()
                                state.suppressed.incrementAndGet()
                                return@run
                            }
                        }
                        val minInterval = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
                        if (minInterval > 0L && now - state.lastTs.get() < minInterval) {
                            state.suppressed.incrementAndGet()
                        } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
                            val msg = "fp.e1/ok e:${if (res.exist) 1 else 0}"
                            if (msg == AppLog.lastMsgMap[key]) {
                                state.suppressed.incrementAndGet()
                            } else {
                                AppLog.emitWithState(level, "ForgotPwdVM", opts, now, state, key, msg)
                            }
                        } else {
                            AppLog.emitWithState(level, "ForgotPwdVM", opts, now, state, key,
                                "fp.e1/ok e:${if (res.exist) 1 else 0}")
                        }
                    }
                }
                // An unregistered email is reported only by toast. exists stays false in the state
                // for the screen to act on.
                if (!res.exist) {
                    toast("该账号未注册，无法找回")
                }
            } catch (ex: HttpException) {
                // Reading the error body can throw, so runCatching turns any failure into a null
                // body, and the mapper then falls back to the status code.
                val body = runCatching { ex.response()?.errorBody()?.string() }.getOrNull()
                val msg = mapServerErrorToUserMessage(ex.code(), body)
                toast(msg)
                // Resets exists to null and leaves error null, so the failure reaches the user
                // through the toast alone.
                ui.value = ui.value.copy(loading = false, exists = null, error = null)
                run {
                    // Both catch branches use the fixed key "fp.e1.err", so HTTP and other
                    // failures share one KeyState and one burst, interval and dedup budget.
                    val opts = AppLog.Opts(key = "fp.e1.err", throwable = ex)
                    val level = AppLog.Level.ERROR
                    val cfg = AppLog.cfg
                    if (cfg.enabled && level.pri >= cfg.minLevel.pri && cfg.toggleProvider.enabled("ForgotPwdVM", level)) {
                        val now = System.currentTimeMillis()
                        val key = opts.key ?: "ForgotPwdVM:${level.name}"
                        val state = AppLog.states.getOrPut(key) {
                            AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
                        }
                        val onceKey = opts.onceKey
                        if (onceKey != null && !AppLog.onceKeys.add(onceKey)) return@run
                        val everyNth = opts.everyNth
                        if (everyNth != null && state.counter.incrementAndGet() % maxOf(1, everyNth) != 0) return@run
                        val sample = opts.sample ?: cfg.sampling[level]
                        if (sample != null && sample >= 0.0 && sample <= 1.0 && ThreadLocalRandom.current().nextDouble() > sample) return@run
                        if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                            if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                                state.windowStart.set(now)
                                state.tokens.set(cfg.burstAllow)
                            }
                            if (state.tokens.getAndDecrement() <= 0) {
                                state.tokens.incrementAndGet()
                                state.suppressed.incrementAndGet()
                                return@run
                            }
                        }
                        val minInterval = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
                        if (minInterval > 0L && now - state.lastTs.get() < minInterval) {
                            state.suppressed.incrementAndGet()
                        } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
                            if ("fp.e1/err" == AppLog.lastMsgMap[key]) {
                                state.suppressed.incrementAndGet()
                            } else {
                                AppLog.emitWithState(level, "ForgotPwdVM", opts, now, state, key, "fp.e1/err")
                            }
                        } else {
                            AppLog.emitWithState(level, "ForgotPwdVM", opts, now, state, key, "fp.e1/err")
                        }
                    }
                }
            } catch (ex: Throwable) {
                // Rethrows cancellation so a check replaced by a newer call ends silently, with no
                // toast and no reset of the newer call's state.
                if (ex is CancellationException) throw ex
                val msg = mapThrowableToUserMessage(ex)
                toast(msg)
                // Same reset as the HTTP branch: loading off and the result unknown, so a later
                // retry starts from a neutral state.
                ui.value = ui.value.copy(loading = false, exists = null, error = null)
                run {
                    // Attaches the throwable to the ERROR log. It passes the same gate, so
                    // repeated identical failures inside the dedup window are suppressed.
                    val opts = AppLog.Opts(key = "fp.e1.err", throwable = ex)
                    val level = AppLog.Level.ERROR
                    val cfg = AppLog.cfg
                    if (cfg.enabled && level.pri >= cfg.minLevel.pri && cfg.toggleProvider.enabled("ForgotPwdVM", level)) {
                        val now = System.currentTimeMillis()
                        val key = opts.key ?: "ForgotPwdVM:${level.name}"
                        val state = AppLog.states.getOrPut(key) {
                            AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
                        }
                        val onceKey = opts.onceKey
                        if (onceKey != null && !AppLog.onceKeys.add(onceKey)) return@run
                        val everyNth = opts.everyNth
                        if (everyNth != null && state.counter.incrementAndGet() % maxOf(1, everyNth) != 0) return@run
                        val sample = opts.sample ?: cfg.sampling[level]
                        if (sample != null && sample >= 0.0 && sample <= 1.0 && ThreadLocalRandom.current().nextDouble() > sample) return@run
                        if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                            if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                                state.windowStart.set(now)
                                state.tokens.set(cfg.burstAllow)
                            }
                            if (state.tokens.getAndDecrement() <= 0) {
                                state.tokens.incrementAndGet()
                                state.suppressed.incrementAndGet()
                                return@run
                            }
                        }
                        val minInterval = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
                        if (minInterval > 0L && now - state.lastTs.get() < minInterval) {
                            state.suppressed.incrementAndGet()
                        } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
                            if ("fp.e1/err" == AppLog.lastMsgMap[key]) {
                                state.suppressed.incrementAndGet()
                            } else {
                                AppLog.emitWithState(level, "ForgotPwdVM", opts, now, state, key, "fp.e1/err")
                            }
                        } else {
                            AppLog.emitWithState(level, "ForgotPwdVM", opts, now, state, key, "fp.e1/err")
                        }
                    }
                }
            }
        }


    }

}
