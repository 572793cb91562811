/*
 * Switches the temperament editor to equal temperament: it sets a fixed title, selects the Custom
 * preset, saves twelve zero offsets, resets the per-note cents, inputs, touched and locked lists,
 * clears the draft view model and shows a toast. It then logs the switch through a chain of
 * rate-limit checks on AppLog's shared per-key state. Small helpers read and write Boolean state
 * and resolve a pending leave request.
 */
package com.dormerex.NewTuner.ui.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import com.dormerex.NewTuner.logging.AppLog
import kotlinx.coroutines.CoroutineScope
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong

private fun switchToEqualAndSave(
    draftViewModel: TemperamentDraftViewModel,
    context: Context,
    titleState: MutableState<String>,
    presetIdState: MutableState<String>,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    scope: CoroutineScope,
    temperamentNameInputState: MutableState<String>,
    temperamentNamesState: MutableState<List<String>>,
    lastEffectiveNamesState: MutableState<String>,
    centsState: MutableState<List<String>>,
    inputsState: MutableState<List<String>>,
    touchedState: MutableState<List<Boolean>>,
    lockedState: MutableState<List<Boolean>>
) {
    setTitle(titleState, "\u5341\u4e8c\u5e73\u5747\u5f8b")
    setPresetId(presetIdState, TemperamentPreset.Custom.id)
    // One "0" per pitch class; the same list is both saved and shown, so the stored offsets and
    // the editor state match.
    val zeroCents = List(12) { "0" }
    dismissKeyboardNow(focusManager, keyboardController)
    // Saving happens before the local lists are reset, so it is handed zeroCents directly rather
    // than reading the updated cents state.
    saveSettings(scope, titleState, context, temperamentNameInputState, temperamentNamesState, lastEffectiveNamesState, zeroCents)
    setCents(centsState, zeroCents.toList())
    setInputs(inputsState, List(12) { "" })
    setTouched(touchedState, List(12) { false })
    setLocked(lockedState, List(12) { false })
    draftViewModel.clear()
    Toast.makeText(
        context,
        "\u5df2\u5207\u6362\u5230\u5341\u4e8c\u5e73\u5747\u5f8b\uff0c\u97f3\u5206\u5df2\u6e05\u7a7a",
        Toast.LENGTH_SHORT
    ).show()

    // Rate-limited log: once-key, every-nth, sampling, burst tokens, min interval and de-duplication
    val log = AppLog
    val message: () -> String = { "SwitchToEqual: offsets cleared & saved" }
    val level = AppLog.Level.INFO
    val opts = AppLog.Opts()
    val cfg = log.cfg
    // Logging proceeds only when the logger is enabled, the level meets the minimum priority and
    // the toggle provider allows this tag.
    if (cfg.enabled && level.pri >= cfg.minLevel.pri && cfg.toggleProvider.enabled("TemperamentPage", level)) {
        val now = System.currentTimeMillis()
        val key = opts.key ?: "TemperamentPage:${level.name}"
        // Per-key state is created on first use with a full burst of tokens.
        val keyState = log.states.getOrPut(key) {
            AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
        }
        val onceKey = opts.onceKey
        if (onceKey != null && !AppLog.onceKeys.add(onceKey)) return
        val everyNth = opts.everyNth
        // maxOf keeps everyNth of zero or below from dividing by zero. With everyNth = 3, calls 1
        // and 2 are dropped and call 3 is emitted.
        if (everyNth != null && keyState.counter.incrementAndGet() % maxOf(1, everyNth) != 0) return
        val sample = opts.sample ?: cfg.sampling[level]
        // A sample rate outside 0 to 1 is ignored; a rate of 0.25 drops about three calls in four.
        if (sample != null && sample >= 0.0 && sample <= 1.0 && ThreadLocalRandom.current().nextDouble() > sample) return
        if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
            if (now - keyState.windowStart.get() >= cfg.burstWindowMs) {
                keyState.windowStart.set(now)
                keyState.tokens.set(cfg.burstAllow)
            }
            // If no token was left, the decrement is undone so the count never sinks below zero.
            // With burstAllow = 5, the sixth call in one window is suppressed.
            if (keyState.tokens.getAndDecrement() <= 0) {
                keyState.tokens.incrementAndGet()
                keyState.suppressed.incrementAndGet()
                return
            }
        }
        val minIntervalMs = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
        if (minIntervalMs > 0L && now - keyState.lastTs.get() < minIntervalMs) {
            keyState.suppressed.incrementAndGet()
            return
        }
        // The message lambda runs only when it is needed, and a duplicate is skipped only while
        // inside the dedup window.
        if (cfg.dedupWindowMs > 0L && now - keyState.lastMsgTs.get() <= cfg.dedupWindowMs) {
            val text = message()
            if (text == log.lastMsgMap[key]) {
                keyState.suppressed.incrementAndGet()
                return
            }
            log.emitWithState(level, "TemperamentPage", opts, now, keyState, key, text)
            return
        }
        log.emitWithState(level, "TemperamentPage", opts, now, keyState, key, message())
    }
}

private fun flagValue(state: MutableState<Boolean>): Boolean = state.value

private fun setFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

fun getPendingRequest(state: MutableState<TemperamentLeaveCoordinatorViewModel.Request?>): TemperamentLeaveCoordinatorViewModel.Request? =
    state.value

private fun completePendingLeave(state: MutableState<TemperamentLeaveCoordinatorViewModel.Request?>, proceed: Boolean) {
    val request = getPendingRequest(state)
    if (request != null) {
        // Any exception from completing the request is swallowed, and the pending state is still
        // cleared.
        runCatching { request.result.complete(proceed) }
        setPendingRequest(state, null)
    }
}
