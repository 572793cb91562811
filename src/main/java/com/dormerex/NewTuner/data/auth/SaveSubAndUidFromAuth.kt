/*
 * Stores an auth result's sub and uid, after turning blanks into null, and logs whether they
 * differ from the stored ones. It then reads the profile back with readNow and logs the stored
 * tails at DEBUG. Both logs pass through this file's own logGated throttle.
 */
package com.dormerex.NewTuner.data.auth

import androidx.core.content.edit
import com.dormerex.NewTuner.logging.AppLog
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max

internal suspend fun ProfileStore.saveSubAndUidFromAuth(sub: String?, uid: String?) {
    // ifBlank turns "" or "  " into null, so a blank id compares the same as a missing one.
    val s = sub?.ifBlank { null }
    val u = uid?.ifBlank { null }

    // These reads must come before the edit; afterwards they would return the new values, and
    // changed would always be false.
    val prevSub = prefs.getString("id_sub", null)
    val prevUid = prefs.getString("id_uid", null)

    prefs.edit {
        putStringFromServer(this, "id_sub", s)
        putStringFromServer(this, "id_uid", u)
    }

    val changed = (prevSub != s) || (prevUid != u)
    val fields = mapOf("subTail" to s?.takeLast(6),
        "uidTail" to u?.takeLast(6),
        "changed" to changed)
    logGated(AppLog.Level.INFO, "ProfileStore.AuthPersist", AppLog.Opts(null, null, null, null, null, fields)) {
        "saveSubAndUidFromAuth(): persisted auth identifiers"
    }

    // debug-only verify
    val snapshot = readNow()
    val backFields = mapOf("backSubTail" to snapshot.identity.sub?.takeLast(6),
        "backUidTail" to snapshot.identity.uid?.takeLast(6))
    logGated(AppLog.Level.DEBUG, "ProfileStore.AuthPersist", AppLog.Opts(null, null, null, 5, null, backFields)) {
        "saveSubAndUidFromAuth(): verify \u2192 id.sub=" + snapshot.identity.sub?.takeLast(6) +
            " id.uid=" + snapshot.identity.uid?.takeLast(6)
    }
}

// Emits through AppLog after its gating: enabled/level/toggle, once-key, every-nth, sampling,
// burst tokens, minimum interval and duplicate-message suppression.
private fun logGated(level: AppLog.Level, tag: String, opts: AppLog.Opts, message: () -> String) {
    val cfg = AppLog.cfg
    if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled(tag, level)) return
    val now = System.currentTimeMillis()
    val key = opts.key ?: "$tag:${level.name}"
    // State is kept per key, which defaults to tag plus level name, so the INFO and DEBUG logs
    // here are throttled separately.
    val state = AppLog.states.getOrPut(key) {
        AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
    }
    opts.onceKey?.let { if (!AppLog.onceKeys.add(it)) return }
    opts.everyNth?.let { if (state.counter.incrementAndGet() % max(1, it) != 0) return }
    val sample = opts.sample ?: cfg.sampling[level]
    if (sample != null && sample >= 0.0 && sample <= 1.0 && ThreadLocalRandom.current().nextDouble() > sample) return
    if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
        if (now - state.windowStart.get() >= cfg.burstWindowMs) {
            state.windowStart.set(now)
            state.tokens.set(cfg.burstAllow)
        }
        // This takes a token. If none was left, the decrement is undone so the count stays at
        // zero, and the call is counted as suppressed until the window refills it to burstAllow.
        if (state.tokens.getAndDecrement() <= 0) {
            state.tokens.incrementAndGet()
            state.suppressed.incrementAndGet()
            return
        }
    }
    val minInterval = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
    if (minInterval > 0L && now - state.lastTs.get() < minInterval) {
        state.suppressed.incrementAndGet()
        return
    }
    // Within dedupWindowMs of state.lastMsgTs, the text is built and dropped if it equals the
    // key's last message. Outside that window it is emitted without comparing.
    if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
        val msg = message()
        if (msg == AppLog.lastMsgMap[key]) {
            state.suppressed.incrementAndGet()
        } else {
            AppLog.emitWithState(level, tag, opts, now, state, key, msg)
        }
        return
    }
    AppLog.emitWithState(level, tag, opts, now, state, key, message())
}
