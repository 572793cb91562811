/*
 * Checks whether a typed email or phone number belongs to a registered account and publishes the
 * outcome through a Compose state object that the screen observes. Each call to checkIdentifier
 * normalizes the input into a query key, records it as the latest key, cancels any running check
 * and launches a new coroutine in viewModelScope. That coroutine calls the member service, then
 * writes ui only if its key is still the latest one, so an older response can't overwrite a newer
 * one. Around the call, inline logging blocks run the same gate (level, toggle, once, every-nth,
 * sampling, burst, interval, dedup) against shared per-key state in AppLog before emitting a fixed
 * message.
 */
package com.dormerex.NewTuner.ui.settings

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dormerex.NewTuner.data.remote.CloudBaseService
import com.dormerex.NewTuner.logging.AppLog
import com.dormerex.NewTuner.ui.utils.ContactId
import com.dormerex.NewTuner.ui.utils.parseContactId
import com.dormerex.NewTuner.ui.utils.toCloudbasePhoneNumber
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import retrofit2.HttpException

class ForgotPasswordViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Read by the UI; only this view model writes it, always by copying the current value, so
     * fields not named in a copy keep their previous values.
     */
    var ui: MutableState<ForgotPwdUiState> = mutableStateOf(ForgotPwdUiState())
        private set

    /**
     * The coroutine of the check in flight, if any; it is cancelled before each new launch, so at
     * most one lookup started here runs at a time.
     */
    private var checkJob: Job? = null
    /**
     * Key of the most recent lookup; each coroutine compares its own queryKey against this after
     * the call returns, so a result whose key has since been replaced is dropped.
     */
    private var lastCheckKey: String? = null

    /**
     * input：用户在输入框里输入的邮箱或手机号
     * 业务：调用后端查询该账号是否已注册，结果写入 ui.userExists；未注册时 Toast 提示“该账号未注册，无法找回”
     * 已被更新输入取代的查询结果会被丢弃
     */
    fun checkIdentifier(text: String) {
        // Blank or whitespace-only input clears the check result and returns without touching
        // checkJob or lastCheckKey.
        val s = text.trim()
        if (s.isEmpty()) {
            ui.value = ui.value.copy(isChecking = false, userExists = null, checkError = null)
            return
        }
        // parseContactId yields null for text that is neither an email nor a phone number; then a
        // toast is shown and the result is cleared, with no network call.
        val id = parseContactId(s)
        if (id == null) {
            toast("请输入正确的邮箱或手机号")
            ui.value = ui.value.copy(isChecking = false, userExists = null, checkError = null)
            return
        }

        val queryKey = when (id) {
            is ContactId.Email -> id.value.lowercase()
            is ContactId.Phone -> toCloudbasePhoneNumber(id.e164)
        }
        // Set before the launch so the new coroutine, and any older one still finishing, compare
        // against the new key.
        lastCheckKey = queryKey

        checkJob?.cancel()
        checkJob = viewModelScope.launch {
            // The labeled run block lets each gate step return@logIn to skip only the log write;
            // the lookup after it still runs.
            run logIn@{
                val level = AppLog.Level.DEBUG
                val opts = AppLog.Opts()
                val cfg = AppLog.cfg
                // All three checks must pass: logging enabled, DEBUG at or above the configured
                // minimum priority, and the toggle provider allowing this tag and level.
                if (cfg.enabled && level.pri >= cfg.minLevel.pri && cfg.toggleProvider.enabled("ForgotPwdVM", level)) {
                    val now = System.currentTimeMillis()
                    // With no key in opts the key becomes the tag plus level name, here
                    // "ForgotPwdVM:DEBUG", so all such entries share one rate-limit state.
                    val key = opts.key ?: "ForgotPwdVM:" + level.name
                    val state = AppLog.states.getOrPut(key) {
                        AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
                    }
                    opts.onceKey?.let { if (!AppLog.onceKeys.add(it)) return@logIn }
                    // maxOf(1, it) keeps a zero or negative everyNth from dividing by zero; with
                    // everyNth = 3, counter values 1 and 2 are skipped and 3 is logged.
                    opts.everyNth?.let { if (state.counter.incrementAndGet() % maxOf(1, it) != 0) return@logIn }
                    // With a sample of 0.25 the entry is dropped whenever the random double
                    // exceeds 0.25, about three calls in four; a null value or one outside 0..1
                    // turns sampling off.
                    val sample = opts.sample ?: cfg.sampling[level]
                    if (sample != null && sample >= 0.0 && sample <= 1.0 &&
                        ThreadLocalRandom.current().nextDouble() > sample
                    ) return@logIn
                    // Token bucket: with burstAllow = 3 and burstWindowMs = 1000, three entries
                    // pass; the fourth sees getAndDecrement return 0, restores the token and
                    // counts as suppressed, until 1000 ms after windowStart refills the bucket to
                    // 3.
                    if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                        if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                            state.windowStart.set(now)
                            state.tokens.set(cfg.burstAllow)
                        }
                        if (state.tokens.getAndDecrement() <= 0) {
                            // Undoes the decrement so tokens stays at zero rather than drifting
                            // further below zero with every denied entry.
                            state.tokens.incrementAndGet()
                            state.suppressed.incrementAndGet()
                            return@logIn
                        }
                    }
                    val minIntervalMs = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
                    // Entries closer than minIntervalMs to state.lastTs are counted as suppressed;
                    // otherwise, inside the dedup window, an entry whose text equals the last one
                    // emitted for this key is suppressed as well.
                    if (minIntervalMs > 0L && now - state.lastTs.get() < minIntervalMs) {
                        state.suppressed.incrementAndGet()
                    } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
                        val msg = "fp.a1/in"
                        if (msg == AppLog.lastMsgMap[key]) {
                            state.suppressed.incrementAndGet()
                        } else {
                            AppLog.emitWithState(level, "ForgotPwdVM", opts, now, state, key, msg)
                        }
                    } else {
                        AppLog.emitWithState(level, "ForgotPwdVM", opts, now, state, key, "fp.a1/in")
                    }
                }
            }

            // The success path and both catch blocks test lastCheckKey first, so only the newest
            // lookup updates ui or shows a toast.
            try {
                // isChecking turns on, but userExists keeps its previous value until the response
                // arrives.
                ui.value = ui.value.copy(
                    isChecking = true,
                    checkError = null
                )

                // Suspends here; when a newer call cancels this job, the cancellation is expected
                // to surface from this call as a CancellationException.
                val resp = CloudBaseService.member.checkIfUserExist(queryKey)
                if (lastCheckKey != queryKey) return@launch

                ui.value = ui.value.copy(
                    isChecking = false,
                    userExists = resp.exist,
                    checkError = null
                )

                // 采样日志仅统计，不包含 PII
                run logOk@{
                    // Tag "tp" is "e" for an email and "p" for a phone number, and "e" is 1 when
                    // the account exists, else 0.
                    val opts = AppLog.Opts(
                        key = "fp.a1.ok",
                        tags = mapOf(
                            "tp" to (when (id) {
                                is ContactId.Email -> "e"
                                is ContactId.Phone -> "p"
                            }),
                            "e" to (if (resp.exist) 1 else 0)
                        )
                    )
                    val level = AppLog.Level.INFO
                    val cfg = AppLog.cfg
                    // Same gate as the DEBUG block, but with the fixed key "fp.a1.ok" and INFO
                    // level; the labels differ so each early return leaves only its own block.
                    if (cfg.enabled && level.pri >= cfg.minLevel.pri && cfg.toggleProvider.enabled("ForgotPwdVM", level)) {
                        val now = System.currentTimeMillis()
                        val key = opts.key ?: "ForgotPwdVM:" + level.name
                        val state = AppLog.states.getOrPut(key) {
                            AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
                        }
                        opts.onceKey?.let { if (!AppLog.onceKeys.add(it)) return@logOk }
                        opts.everyNth?.let { if (state.counter.incrementAndGet() % maxOf(1, it) != 0) return@logOk }
                        val sample = opts.sample ?: cfg.sampling[level]
                        if (sample != null && sample >= 0.0 && sample <= 1.0 &&
                            ThreadLocalRandom.current().nextDouble() > sample
                        ) return@logOk
                        if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                            if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                                state.windowStart.set(now)
                                state.tokens.set(cfg.burstAllow)
                            }
                            if (state.tokens.getAndDecrement() <= 0) {
                                state.tokens.incrementAndGet()
                                state.suppressed.incrementAndGet()
                                return@logOk
                            }
                        }
                        val minIntervalMs = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
                        if (minIntervalMs > 0L && now - state.lastTs.get() < minIntervalMs) {
                            state.suppressed.incrementAndGet()
                        } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
                            if ("fp.a1/ok" == AppLog.lastMsgMap[key]) {
                                state.suppressed.incrementAndGet()
                            } else {
                                AppLog.emitWithState(level, "ForgotPwdVM", opts, now, state, key, "fp.a1/ok")
                            }
                        } else {
                            AppLog.emitWithState(level, "ForgotPwdVM", opts, now, state, key, "fp.a1/ok")
                        }
                    }
                }

                // Runs after ui is updated, so the screen already holds userExists = false when
                // the toast appears.
                if (!resp.exist) toast("该账号未注册，无法找回")

            } catch (e: HttpException) {
                // HttpException is caught before the general Throwable handler so the HTTP status
                // code and error body can shape the message.
                if (lastCheckKey != queryKey) return@launch
                // Reading the error body can throw; runCatching turns that into null so
                // mapServerErrorToUserMessage still receives the status code.
                val errText = runCatching { e.response()?.errorBody()?.string() }.getOrNull()
                val msg = mapServerErrorToUserMessage(e.code(), errText)
                toast(msg)
                // On failure the existence result goes back to null, meaning neither registered
                // nor unregistered.
                ui.value = ui.value.copy(isChecking = false, userExists = null, checkError = null)
                run logHttpErr@{
                    // Both error handlers use the key "fp.a1.err", so HTTP and other failures draw
                    // on one burst and interval budget.
                    val opts = AppLog.Opts(key = "fp.a1.err", throwable = e)
                    val level = AppLog.Level.ERROR
                    val cfg = AppLog.cfg
                    if (cfg.enabled && level.pri >= cfg.minLevel.pri && cfg.toggleProvider.enabled("ForgotPwdVM", level)) {
                        val now = System.currentTimeMillis()
                        val key = opts.key ?: "ForgotPwdVM:" + level.name
                        val state = AppLog.states.getOrPut(key) {
                            AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
                        }
                        opts.onceKey?.let { if (!AppLog.onceKeys.add(it)) return@logHttpErr }
                        opts.everyNth?.let { if (state.counter.incrementAndGet() % maxOf(1, it) != 0) return@logHttpErr }
                        val sample = opts.sample ?: cfg.sampling[level]
                        if (sample != null && sample >= 0.0 && sample <= 1.0 &&
                            ThreadLocalRandom.current().nextDouble() > sample
                        ) return@logHttpErr
                        if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                            if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                                state.windowStart.set(now)
                                state.tokens.set(cfg.burstAllow)
                            }
                            if (state.tokens.getAndDecrement() <= 0) {
                                state.tokens.incrementAndGet()
                                state.suppressed.incrementAndGet()
                                return@logHttpErr
                            }
                        }
                        val minIntervalMs = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
                        if (minIntervalMs > 0L && now - state.lastTs.get() < minIntervalMs) {
                            state.suppressed.incrementAndGet()
                        } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
                            if ("fp.a1/err" == AppLog.lastMsgMap[key]) {
                                state.suppressed.incrementAndGet()
                            } else {
                                AppLog.emitWithState(level, "ForgotPwdVM", opts, now, state, key, "fp.a1/err")
                            }
                        } else {
                            AppLog.emitWithState(level, "ForgotPwdVM", opts, now, state, key, "fp.a1/err")
                        }
                    }
                }
            } catch (e: Throwable) {
                // Rethrown so a check cancelled by a newer call, or by the scope ending, stops
                // without a toast or state change.
                if (e is CancellationException) throw e
                if (lastCheckKey != queryKey) return@launch
                // Every failure that is not an HttpException or a cancellation is turned into a
                // user message by mapThrowableToUserMessage.
                toast(mapThrowableToUserMessage(e))
                ui.value = ui.value.copy(isChecking = false, userExists = null, checkError = null)
                run logErr@{
                    val opts = AppLog.Opts(key = "fp.a1.err", throwable = e)
                    val level = AppLog.Level.ERROR
                    val cfg = AppLog.cfg
                    if (cfg.enabled && level.pri >= cfg.minLevel.pri && cfg.toggleProvider.enabled("ForgotPwdVM", level)) {
                        val now = System.currentTimeMillis()
                        val key = opts.key ?: "ForgotPwdVM:" + level.name
                        val state = AppLog.states.getOrPut(key) {
                            AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
                        }
                        opts.onceKey?.let { if (!AppLog.onceKeys.add(it)) return@logErr }
                        opts.everyNth?.let { if (state.counter.incrementAndGet() % maxOf(1, it) != 0) return@logErr }
                        val sample = opts.sample ?: cfg.sampling[level]
                        if (sample != null && sample >= 0.0 && sample <= 1.0 &&
                            ThreadLocalRandom.current().nextDouble() > sample
                        ) return@logErr
                        if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                            if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                                state.windowStart.set(now)
                                state.tokens.set(cfg.burstAllow)
                            }
                            if (state.tokens.getAndDecrement() <= 0) {
                                state.tokens.incrementAndGet()
                                state.suppressed.incrementAndGet()
                                return@logErr
                            }
                        }
                        val minIntervalMs = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
                        if (minIntervalMs > 0L && now - state.lastTs.get() < minIntervalMs) {
                            state.suppressed.incrementAndGet()
                        } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
                            if ("fp.a1/err" == AppLog.lastMsgMap[key]) {
                                state.suppressed.incrementAndGet()
                            } else {
                                AppLog.emitWithState(level, "ForgotPwdVM", opts, now, state, key, "fp.a1/err")
                            }
                        } else {
                            AppLog.emitWithState(level, "ForgotPwdVM", opts, now, state, key, "fp.a1/err")
                        }
                    }
                }
            }
        }
    }
}
