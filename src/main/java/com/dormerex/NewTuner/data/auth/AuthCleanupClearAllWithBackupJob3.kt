/*
 * Deletes the local avatar file, then removes the account, avatar and VIP cache preferences plus
 * the caller's extra keys in one DataStore edit. The avatar path is read from a snapshot taken
 * before the edit, because the edit removes that key. Success and failure are logged through a
 * private helper that runs AppLog's per-key filters. Errors are logged and then rethrown.
 */
package com.dormerex.NewTuner.data.auth

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit

import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.logging.AppLog

import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

import kotlinx.coroutines.flow.first

    internal suspend fun clearAllWithBackupJob3(
        prefsDataStore: DataStore<Preferences>,
        fields: Set<BackupPref>
    ) {
        try {
        // The snapshot must come before the edit, or the avatar path would already be gone.
        val current = prefsDataStore.data.first()
        val avatarPath = current[PrefKeys.AVATAR_LOCAL_PATH]

        AuthCleanup.deleteLocalAvatarFileQuiet(avatarPath)

        prefsDataStore.edit { prefs ->
            // account base
            prefs.remove(PrefKeys.ACCOUNT_USERNAME)
            prefs.remove(PrefKeys.ACCOUNT_AVATAR_URL)
            prefs.remove(PrefKeys.AVATAR_LOCAL_PATH)

            // vip (cache)
            prefs.remove(PrefKeys.VIP_LEVEL)
            prefs.remove(PrefKeys.VIP_EXPIRES_AT_MS)

            // optional fields
            fields.forEach { f -> prefs.remove(f.key) }
        }
            logAuthCleanup(
                AppLog.Level.INFO,
                "ds ok",
                AuthCleanup.opts("A1:ds:ok", mapOf("rm" to (fields.size + 5)))
            )
        } catch (t: Throwable) {
            logAuthCleanup(
                AppLog.Level.WARN,
                "ds err",
                AuthCleanup.opts("A1:ds:err", mapOf("why" to (t.message ?: "-")))
            )
            // If the edit throws, the avatar file may already have been deleted while its
            // preferences remain.
            throw t
        }
    }

    /**
     * Emits a log line through AppLog's per-key state, honouring the toggle,
     * once-key, every-nth, sampling, burst, min-interval and dedup rules.
     */
    private fun logAuthCleanup(level: AppLog.Level, message: String, opts: AppLog.Opts) {
        val tag = "AuthCleanup"
        val cfg = AppLog.cfg
        if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled(tag, level)) return

        val now = System.currentTimeMillis()
        val key = opts.key ?: "$tag:${level.name}"
        // The first use of a key creates its state with a full burst of tokens.
        val state = AppLog.states.getOrPut(key) {
            AppLog.KeyState(
                tokens = AtomicInteger(cfg.burstAllow),
                windowStart = AtomicLong(now)
            )
        }

        val onceKey = opts.onceKey
        // add returns false once the key has been seen, so each onceKey logs at most once.
        if (onceKey != null && !AppLog.onceKeys.add(onceKey)) return

        val everyNth = opts.everyNth
        // With everyNth 3, calls 3, 6, 9 and so on pass. Values below 1 act as 1.
        if (everyNth != null && state.counter.incrementAndGet() % maxOf(1, everyNth) != 0) return

        val sample = opts.sample ?: cfg.sampling[level]
        // A sample outside 0 to 1 is ignored. A sample of 0.25 lets about a quarter of calls
        // through.
        if (sample != null && sample >= 0.0 && sample <= 1.0 &&
            ThreadLocalRandom.current().nextDouble() > sample
        ) return

        if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
            if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                state.windowStart.set(now)
                state.tokens.set(cfg.burstAllow)
            }
            // When the tokens have run out, the decrement is undone so the count stays at zero.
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

        // same message again within the dedup window is only counted
        if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs &&
            message == AppLog.lastMsgMap[key]
        ) {
            state.suppressed.incrementAndGet()
            return
        }

        AppLog.emitWithState(level, tag, opts, now, state, key, message)
    }
