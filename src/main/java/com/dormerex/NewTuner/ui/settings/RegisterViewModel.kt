package com.dormerex.NewTuner.ui.settings

import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dormerex.NewTuner.core.DeviceId
import com.dormerex.NewTuner.data.remote.CloudBaseService
import com.dormerex.NewTuner.data.remote.member.MemberApi
import com.dormerex.NewTuner.logging.AppLog
import com.dormerex.NewTuner.ui.utils.ContactId
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

class RegisterViewModel(app: Application) : AndroidViewModel(app) {

    var ui = mutableStateOf(RegisterUiState())
        private set
    private val backendApi: MemberApi = CloudBaseService.member

    private val deviceId = DeviceId.get(app)

    private val _events = Channel<RegisterUiEvent>(Channel.BUFFERED)
    /**
     * receiveAsFlow hands each event to a single collector, never to all of them.
     */
    val events: Flow<RegisterUiEvent> = _events.receiveAsFlow()

    private fun toast(msg: String) {
        // Blank messages are never shown.
        if (msg.isBlank()) return
        // trySend never suspends; if the buffer is full, the toast is dropped.
        _events.trySend(RegisterUiEvent.Toast(msg))
    }

    /**
     * trim drops the joining space when either part is empty.
     */
    private fun deviceName(): String =
        "${Build.MANUFACTURER ?: ""} ${Build.MODEL ?: ""}".trim()

    private fun appVersion(ctx: Context): String =
        try {
            val pm = ctx.packageManager
            val pkg = ctx.packageName
            // API 33 and newer take PackageInfoFlags; older versions use the int-flag overload.
            val pi = if (Build.VERSION.SDK_INT >= 33)
                pm.getPackageInfo(pkg, PackageManager.PackageInfoFlags.of(0))
            else
                @Suppress("DEPRECATION") pm.getPackageInfo(pkg, 0)
            // Both a missing versionName and any lookup failure give "0".
            pi.versionName ?: "0"
        } catch (_: Exception) { "0" }

    // 将登录态保存到 auth prefs
    private fun saveAuthLocally(accessToken: String?, refreshToken: String?, uid: String?) {
        // Null values are stored as empty strings. apply writes to disk asynchronously.
        getApplication<Application>().getSharedPreferences("auth", Context.MODE_PRIVATE)
            .edit()
            .putString("access_token", accessToken ?: "")
            .putString("refresh_token", refreshToken ?: "")
            .putString("uid", uid ?: "")
            .apply()
    }

    private fun channelLabel(parsed: ContactId): String =
        when (parsed) { is ContactId.Email -> "em"; is ContactId.Phone -> "ph"; else -> "?" }

    /** U1：只校验用户名。空串不发请求 */
    fun checkUsername(username: String) {
        val uname = username.trim()
        // A blank name clears the result and sends no request.
        if (uname.isEmpty()) {
            ui.value = ui.value.copy(ok = null, busyCheckUser = false, error = null)
            return
        }
        viewModelScope.launch {
            try {
                ui.value = ui.value.copy(busyCheckUser = true, error = null)
                // 按开关、单次、间隔、采样、突发与去重规则决定是否输出日志
                run log@{
                    // Only the length is logged, never the username itself.
                    val message = { "U1 begin len=${uname.length}" }
                    val level = AppLog.Level.DEBUG
                    val opts = AppLog.Opts()
                    val cfg = AppLog.cfg
                    if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled("RegVM", level)) return@log
                    val now = System.currentTimeMillis()
                    val key = opts.key ?: "RegVM:${level.name}"
                    // A new key starts with a full bucket and its window beginning now.
                    val state = AppLog.states.getOrPut(key) {
                        AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
                    }
                    // add returns false once the key is already present, so a onceKey line is
                    // emitted at most once while the set holds it.
                    opts.onceKey?.let { if (!AppLog.onceKeys.add(it)) return@log }
                    // maxOf(1, it) stops a zero or negative everyNth from dividing by zero. The
                    // counter only advances when everyNth is set. With everyNth = 3, only the 3rd,
                    // 6th, 9th... calls go on.
                    opts.everyNth?.let { if (state.counter.incrementAndGet() % maxOf(1, it) != 0) return@log }
                    val sample = opts.sample ?: cfg.sampling[level]
                    // A sample outside 0..1 is ignored, so every line passes. nextDouble() is in
                    // [0, 1), so a sample of 0.25 keeps about a quarter of the lines and 0.0 drops
                    // them all.
                    if (sample != null && sample >= 0.0 && sample <= 1.0 &&
                        ThreadLocalRandom.current().nextDouble() > sample) return@log
                    if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                        // The bucket refills only when a line arrives after the window has ended.
                        // It resets to the full burstAllow rather than adding tokens gradually.
                        if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                            state.windowStart.set(now)
                            state.tokens.set(cfg.burstAllow)
                        }
                        // getAndDecrement takes a token even when none is left, so an empty bucket
                        // is put back with incrementAndGet before the line is dropped. For
                        // example, with burstAllow = 3, a fourth line in the same window sees 0,
                        // drops, and leaves the count at 0 instead of -1.
                        if (state.tokens.getAndDecrement() <= 0) {
                            state.tokens.incrementAndGet()
                            state.suppressed.incrementAndGet()
                            return@log
                        }
                    }
                    val minInterval = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
                    // The interval check comes before dedup. A line arriving too soon is counted
                    // as suppressed without its text ever being built.
                    if (minInterval > 0L && now - state.lastTs.get() < minInterval) {
                        state.suppressed.incrementAndGet()
                    } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
                        // The message lambda is evaluated only here and on emit, so dropped lines
                        // never build their string.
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
                val resp = backendApi.checkIfUserExist(uname)
                val exist = if (resp.exist) 1 else 0
                // ok is true when the name does not exist yet, which means it is available.
                ui.value = ui.value.copy(ok = !resp.exist, busyCheckUser = false, error = null)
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
                // A failed check leaves ok as null, so the result is unknown rather than taken.
                ui.value = ui.value.copy(ok = null, busyCheckUser = false, error = null)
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
                        // The text is fixed, so dedup treats every failure as the same line. The
                        // exception goes only through opts.throwable.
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

}
