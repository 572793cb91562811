/*
 * Changes the signed-in user's password with two server calls: the old password is exchanged for a
 * sudo token, and that token then authorizes the update to the new password. submitChange blocks
 * double submits and reads the stored tokens. It runs submitChangeRequests on viewModelScope and
 * turns the result or exception into one message. That message is published through the Compose ui
 * state and a buffered one-shot event channel. A shared stage reference records which call was
 * running, so an HTTP error can be attributed to the right call.
 */
@file:JvmName("ChangePasswordViewModelKt")

package com.dormerex.NewTuner.ui.settings

import android.app.Application
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dormerex.NewTuner.core.DeviceId
import com.dormerex.NewTuner.data.auth.TokenStore
import com.dormerex.NewTuner.data.remote.CloudBaseService
import com.dormerex.NewTuner.data.remote.SudoReq
import com.dormerex.NewTuner.data.remote.UpdatePasswordReq
import com.dormerex.NewTuner.data.remote.member.MemberApi
import com.dormerex.NewTuner.logging.AppLog
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import retrofit2.HttpException
import retrofit2.Response

private const val LOG_TAG_CHANGE_PWD = "FlowC3"

/**
 * Logs an INFO entry through AppLog, applying its enable/level/toggle gating,
 * once-keys, every-nth, sampling, burst limiting, minimum interval and dedup rules.
 */
private inline fun logInfo(tag: String, message: () -> String) {
    val level = AppLog.Level.INFO
    val opts = AppLog.Opts()
    val cfg = AppLog.cfg
    // These cheap checks run before the message lambda, so a filtered-out entry never builds its
    // string.
    if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled(tag, level)) return
    val now = System.currentTimeMillis()
    val key = opts.key ?: "$tag:${level.name}"
    val states = AppLog.states
    val state = states[key] ?: run {
        val created = AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
        // putIfAbsent returns the entry another thread stored first, so every caller ends up
        // sharing one KeyState per key.
        states.putIfAbsent(key, created) ?: created
    }
    val onceKey = opts.onceKey
    if (onceKey != null && !AppLog.onceKeys.add(onceKey)) return
    val everyNth = opts.everyNth
    // Example everyNth 3: counts 1 and 2 are dropped and count 3 is logged; maxOf(1, …) avoids a
    // division by zero.
    if (everyNth != null && state.counter.incrementAndGet() % maxOf(1, everyNth) != 0) return
    val sample = opts.sample ?: cfg.sampling[level]
    // Values outside 0..1 turn sampling off; 0.25 keeps about one call in four.
    if (sample != null && sample >= 0.0 && sample <= 1.0 && ThreadLocalRandom.current().nextDouble() > sample) return
    if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
        if (now - state.windowStart.get() >= cfg.burstWindowMs) {
            state.windowStart.set(now)
            state.tokens.set(cfg.burstAllow)
        }
        // Example burstAllow 2: tokens go 2→1, then 1→0, and the third call reads 0, restores it
        // to 0 and counts as suppressed.
        if (state.tokens.getAndDecrement() <= 0) {
            state.tokens.incrementAndGet()
            state.suppressed.incrementAndGet()
            return
        }
    }
    val minIntervalMs = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
    if (minIntervalMs > 0L && now - state.lastTs.get() < minIntervalMs) {
        state.suppressed.incrementAndGet()
    } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
        val msg = message()
        if (msg == AppLog.lastMsgMap[key]) {
            state.suppressed.incrementAndGet()
        } else {
            AppLog.emitWithState(level, tag, opts, now, state, key, msg)
        }
    } else {
        AppLog.emitWithState(level, tag, opts, now, state, key, message())
    }
}

/**
 * Sets stage only after userSudo returns, so an exception from that call leaves stage at
 * "userSudo"; a non-2xx update is returned, not thrown.
 */
internal suspend fun ChangePasswordViewModel.submitChangeRequests(
    oldPassword: String,
    deviceId: String,
    authorization: String,
    stage: Ref.ObjectRef<String>,
    newPassword: String,
): Response<Void> {
    logInfo(LOG_TAG_CHANGE_PWD) { "cpw_api_sudo_call" }
    val sudo = api.userSudo(
        SudoReq(oldPassword, null),
        deviceId,
        authorization,
    )
    stage.element = "updatePassword"
    logInfo(LOG_TAG_CHANGE_PWD) { "cpw_api_pwd_call" }
    return api.updatePassword(
        UpdatePasswordReq(sudo.sudo_token, newPassword),
        deviceId,
        authorization,
    )
}

/** One-shot events from ChangePasswordViewModel. */
sealed interface ChangePwdUiEvent {
    /**
     * Sent only on failure, carrying the same message as the ui error.
     */
    data class Toast(val message: String) : ChangePwdUiEvent
}

/**
 * 修改密码：用原密码换 sudo_token（submitChangeRequests），再提交新密码。
 */
class ChangePasswordViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Internal so the file-level submitChangeRequests extension can call it.
     */
    internal val api: MemberApi = CloudBaseService.member

    /** A Compose State, so the page's `ui.value` reads recompose on change. */
    private val _ui = mutableStateOf(ChangePwdUiState())
    val ui: State<ChangePwdUiState> = _ui

    /**
     * BUFFERED lets trySend succeed without a collector waiting; receiveAsFlow hands each event to
     * one collector.
     */
    private val _events = Channel<ChangePwdUiEvent>(Channel.BUFFERED)
    val events: Flow<ChangePwdUiEvent> = _events.receiveAsFlow()

    fun clearError() {
        _ui.value = _ui.value.copy(error = null)
    }

    fun submitChange(oldPassword: String, newPassword: String) {
        // A second tap while a request is running is ignored.
        if (_ui.value.loading) return
        _ui.value = ChangePwdUiState(loading = true)
        viewModelScope.launch {
            // Ref lets the extension update the stage that the catch block later reads.
            val stage = Ref.ObjectRef<String>().apply { element = "userSudo" }
            val msg = try {
                val tokens = TokenStore(getApplication()).read()
                if (tokens == null) {
                    "登录已失效，请重新登录"
                } else {
                    val resp = submitChangeRequests(
                        oldPassword, DeviceId.get(getApplication()), "${tokens.tokenType} ${tokens.accessToken}", stage, newPassword
                    )
                    if (resp.isSuccessful) null else "修改失败（HTTP ${resp.code()}）"
                }
            } catch (e: HttpException) {
                when {
                    // 400–403 during sudo means a wrong old password; a 401 later in the update
                    // means the login has expired.
                    stage.element == "userSudo" && e.code() in 400..403 -> "原密码错误"
                    e.code() == 401 -> "登录已失效，请重新登录"
                    else -> "修改失败（HTTP ${e.code()}）"
                }
            } catch (t: Throwable) {
                "网络异常，请稍后重试"
            }
            // success is true only when no message was produced.
            _ui.value = ChangePwdUiState(loading = false, error = msg, success = msg == null)
            if (msg != null) _events.trySend(ChangePwdUiEvent.Toast(msg))
        }
    }
}
