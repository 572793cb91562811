/*
 * Backs a member detail screen. It keeps screen state in a StateFlow and one-off events in a
 * SharedFlow, and provides static helpers that turn timestamp strings into date-only text. It also
 * filters its own log calls through a throttle. localLogoutAndEmit is the forced-logout path: it
 * clears local auth data, clears the token store and checks it until it reads empty, then updates
 * the state and emits a relogin event.
 */
package com.dormerex.NewTuner.ui.settings

import android.app.Application
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import com.dormerex.NewTuner.data.auth.AuthCleanup
import com.dormerex.NewTuner.data.auth.BackupPref
import com.dormerex.NewTuner.data.getAppDataStore
import com.dormerex.NewTuner.logging.AppLog
import androidx.lifecycle.AndroidViewModel
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.withContext

class MemberDetailViewModel(application: Application) : AndroidViewModel(application) {

    private val api = ServiceLocator
    /**
     * The relogin path both reads this store and clears it.
     */
    private val tokenStore = api.tokenStore
    private val meApi = api.meApiService
    private val paymentApi = api.paymentApiService

    // --- UI State & Events ---
    private val _ui = MutableStateFlow(MemberUiState())

    /**
     * This is a read-only view of _ui. The state only changes when a copy of the current value is
     * assigned to _ui.
     */
    val ui: StateFlow<MemberUiState> = _ui
    /**
     * There is no replay, so an event emitted while nothing is collecting is lost. The one extra
     * buffer slot lets an emit return at once while a collector is still busy.
     */
    private val _events = MutableSharedFlow<MemberUiEvent>(extraBufferCapacity = 1)


    companion object {

        /**
         * Returns the date as "yyyy-MM-dd", or the input unchanged if it cannot be parsed.
         */
        fun formatSubscriptionExpiryDisplay(dateStr: String?): String? {
            // Null and empty input give null, not the input back.
            if (dateStr.isNullOrEmpty()) return null
            val patterns = listOf(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                "yyyy-MM-dd'T'HH:mm:ss'Z'",
                "yyyy-MM-dd"
            )
            // Patterns are tried in order and the first one that parses wins. parse reads from the
            // start of the text without needing all of it, so a timestamp in another suffix form
            // can still match the date-only pattern.
            for (p in patterns) {
                try {
                    val fmt = SimpleDateFormat(p, Locale.US).apply {
                        // The input is read as UTC to match the literal 'Z' in the patterns.
                        timeZone = TimeZone.getTimeZone("UTC")
                    }
                    // A null result, or a ParseException caught below, moves on to the next
                    // pattern.
                    val date = fmt.parse(dateStr) ?: continue
                    return SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date)
                } catch (_: Exception) {
                }
            }
            return dateStr
        }

        /**
         * Returns the date as "yyyy-MM-dd", or the first 10 chars of the input if it cannot be parsed.
         */
        fun formatLongDateDisplay(dateStr: String?): String? {
            if (dateStr.isNullOrEmpty()) return null
            val patterns = listOf(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                "yyyy-MM-dd'T'HH:mm:ss'Z'",
                "yyyy-MM-dd"
            )
            for (p in patterns) {
                try {
                    val fmt = SimpleDateFormat(p, Locale.US).apply {
                        timeZone = TimeZone.getTimeZone("UTC")
                    }
                    val date = fmt.parse(dateStr) ?: continue
                    return SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date)
                } catch (_: Exception) {
                }
            }
            // Unlike the expiry helper, unparseable text is cut to at most 10 characters. A
            // shorter string is returned whole.
            return dateStr.take(10)
        }
    }

    private fun getAppDataStore(): DataStore<Preferences> = (getApplication<Application>()).getAppDataStore()
    private val baseUrl = "https://api.example"


    /**
     * Dismisses both error notices and leaves every other state field as it was.
     */
    fun clearNotice() {
        _ui.value = _ui.value.copy(loadError = null, ordersError = null)
    }

    /**
     * Rate-limited, sampled and de-duplicated logging under the "MemberDetailVM" tag.
     */
    private fun logMd(level: AppLog.Level, opts: AppLog.Opts, message: () -> String) {
        val tag = "MemberDetailVM"
        val log = AppLog
        val cfg = log.cfg
        // Returns before building the message, so the message lambda only runs when an entry may
        // be emitted or compared.
        if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled(tag, level)) return
        val now = System.currentTimeMillis()
        // Without opts.key, every call at the same level shares one throttle state.
        val key = opts.key ?: "$tag:${level.name}"
        // A new key starts with a full set of burst tokens and its window opening now.
        val state = log.states.getOrPut(key) {
            AppLog.KeyState(
                tokens = AtomicInteger(cfg.burstAllow),
                windowStart = AtomicLong(now)
            )
        }
        // onceKey is kept in a global set, so a repeated onceKey is dropped for every caller.
        opts.onceKey?.let { if (!AppLog.onceKeys.add(it)) return }
        // The counter rises on each call that reaches here, and only every Nth call passes. For
        // example, with everyNth 3, calls 3, 6 and 9 go on. max(1, it) guards against modulo by
        // zero or a negative.
        opts.everyNth?.let { if (state.counter.incrementAndGet() % max(1, it) != 0) return }
        val sample = opts.sample ?: cfg.sampling[level]
        // A probability outside 0 to 1 turns sampling off. With 0.25, about one call in four goes
        // on.
        if (sample != null && sample >= 0.0 && sample <= 1.0 &&
            ThreadLocalRandom.current().nextDouble() > sample
        ) return
        if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
            if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                state.windowStart.set(now)
                state.tokens.set(cfg.burstAllow)
            }
            // When the bucket is empty, the decrement is undone and the call is counted as
            // suppressed. For example, with burstAllow 5 the sixth call inside one window is
            // dropped.
            if (state.tokens.getAndDecrement() <= 0) {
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
                log.emitWithState(level, tag, opts, now, state, key, msg)
            }
        } else {
            log.emitWithState(level, tag, opts, now, state, key, message())
        }
    }

    /**
     * Clears local auth data (keeping backed-up prefs), makes sure the token store is empty,
     * then emits [MemberUiEvent.RequireRelogin]. Returns false if tokens could not be cleared.
     */
    private suspend fun requireReloginAfterCleanup(reason: String, toastText: String): Boolean =
        withContext(Dispatchers.IO) {
            val app = getApplication<Application>()

            suspend fun isTokenStoreCleared(): Boolean {
                // A failed or null read counts as cleared. Otherwise both tokens must be blank.
                val tokens = runCatching { tokenStore.read() }.getOrNull() ?: return true
                return tokens.accessToken.isBlank() && tokens.refreshToken.isNullOrBlank()
            }

            // A cleanup failure is only logged, and the token clear below runs either way.
            runCatching {
                AuthCleanup.clearAllWithBackup(app, app.getAppDataStore(), BackupPref.entries.toSet())
                logMd(AppLog.Level.INFO, AppLog.Opts()) { "md_vm_force_logout_cleanup_ok" }
            }.onFailure { e ->
                logMd(AppLog.Level.WARN, AppLog.Opts(throwable = e)) { "md_vm_force_logout_cleanup_fail" }
            }
            runCatching { tokenStore.clear() }

            // Re-check after a short delay; retry clearing once if tokens are still present.
            var cleared = isTokenStoreCleared()
            if (!cleared) {
                delay(50L)
                cleared = isTokenStoreCleared()
            }
            // Across both checks this makes at most two clears and about 100 ms of waiting.
            if (!cleared) {
                runCatching { tokenStore.clear() }
                delay(50L)
                cleared = isTokenStoreCleared()
            }

            // On failure the state is updated the same way, but no event is emitted and the caller
            // gets false.
            if (!cleared) {
                logMd(AppLog.Level.WARN, AppLog.Opts()) { "md_vm_force_logout_token_bad" }
                _ui.value = _ui.value.copy(isLoggedIn = false, loadError = reason, isBusy = false)
                return@withContext false
            }

            logMd(AppLog.Level.INFO, AppLog.Opts()) { "md_vm_force_logout_token_ok" }
            _ui.value = _ui.value.copy(isLoggedIn = false, loadError = reason, isBusy = false)
            logMd(AppLog.Level.WARN, AppLog.Opts()) { "md_vm_require_relogin" }
            // Emitted after the state update, so a collector reacting to the event already sees
            // isLoggedIn as false.
            _events.emit(MemberUiEvent.RequireRelogin(reason, toastText))
            true
        }

    /**
     * Public entry point. It returns the result of requireReloginAfterCleanup unchanged.
     */
    suspend fun localLogoutAndEmit(reason: String, toastText: String): Boolean =
        requireReloginAfterCleanup(reason, toastText)


}
