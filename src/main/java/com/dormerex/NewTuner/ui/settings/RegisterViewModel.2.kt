/*
 * Checks whether an email or phone identifier is already registered and publishes the result as
 * Compose state for the registration screen. checkIdentifier trims and parses the input
 * synchronously, then launches a coroutine in viewModelScope that normalizes the identifier,
 * queries the member backend and updates the state. regLog filters every log line through the
 * shared AppLog configuration and per-key counters before emitting it.
 */
package com.dormerex.NewTuner.ui.settings

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dormerex.NewTuner.data.remote.CheckExistResp
import com.dormerex.NewTuner.data.remote.CloudBaseService
import com.dormerex.NewTuner.data.remote.member.MemberApi
import com.dormerex.NewTuner.logging.AppLog
import com.dormerex.NewTuner.ui.utils.ContactId
import com.dormerex.NewTuner.ui.utils.parseContactId
import com.dormerex.NewTuner.ui.utils.toCloudbasePhoneNumber
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.launch

class RegisterViewModel (
    application: Application,
) : AndroidViewModel(application) {

    /**
     * Updated only by replacing the whole value through copy, so Compose sees each change; emailOk
     * is null while unknown, true when the identifier is free and false when it is taken.
     */
    var ui: MutableState<RegisterUiState> = mutableStateOf(RegisterUiState())
        private set

    /** 后端 API（CloudBase） */
    private val backendApi: MemberApi = CloudBaseService.member

    fun checkIdentifier(identifier: String) {
        val raw = identifier.trim()
        if (raw.isEmpty()) {
            ui.value = ui.value.copy(
                emailChecking = false,
                emailOk = null,
            )
            return
        }
        // Input that parses as neither format gets the same reset as blank input, so a verdict
        // from earlier input does not stay on screen.
        val parsed = parseContactId(raw) ?: run {
            ui.value = ui.value.copy(
                emailChecking = false,
                emailOk = null,
            )
            return
        }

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
                // An existing account gives resF 1 and therefore emailOk false; a free identifier
                // gives resF 0 and emailOk true.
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
        val log = AppLog
        val cfg = log.cfg
        // These checks run before anything else, so a disabled tag or level never creates per-key
        // state or consumes tokens.
        if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled("RegVM", level)) return
        val now = System.currentTimeMillis()
        val key = opts.key ?: "RegVM:${level.name}"
        val state = log.states.getOrPut(key) {
            AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
        }
        // add returns false when the key is already present, so a line with onceKey is emitted at
        // most once.
        opts.onceKey?.let { if (!AppLog.onceKeys.add(it)) return }
        // With everyNth 3, only the 3rd, 6th and later multiples pass; maxOf makes zero or
        // negative values mean every call.
        opts.everyNth?.let { if (state.counter.incrementAndGet() % maxOf(1, it) != 0) return }
        val sample = opts.sample ?: cfg.sampling[level]
        // With sample 0.2, a line passes only when the random draw is at most 0.2; values outside
        // 0..1 disable sampling.
        if (sample != null && sample >= 0.0 && sample <= 1.0 && ThreadLocalRandom.current().nextDouble() > sample) return
        // Token bucket: with burstAllow 3, a fourth call inside one window is suppressed until the
        // window elapses and the tokens refill.
        if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
            if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                state.windowStart.set(now)
                state.tokens.set(cfg.burstAllow)
            }
            if (state.tokens.getAndDecrement() <= 0) {
                // Gives back the token taken by getAndDecrement, so the count stops at zero
                // instead of going lower.
                state.tokens.incrementAndGet()
                state.suppressed.incrementAndGet()
                return
            }
        }
        val minInterval = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
        if (minInterval > 0L && now - state.lastTs.get() < minInterval) {
            state.suppressed.incrementAndGet()
        } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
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
}
