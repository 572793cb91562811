/*
 * Holds the private helpers behind a temperament settings page: a throttled page logger, a
 * DataStore save, an apply step and a revert step. The state comes in as pairs of saved and
 * current MutableState values. tryApply validates the current drafts, dismisses the keyboard,
 * persists through saveSettings and then resets the drafts. refreshFromSaved copies the saved
 * state back into the current state without touching storage.
 */
package com.dormerex.NewTuner.ui.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.datastore.preferences.core.edit
import com.dormerex.NewTuner.data.getAppDataStore
import com.dormerex.NewTuner.logging.AppLog
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private const val TAG = "TemperamentPage"

// Writes one log line for this page, honouring AppLog's once-keys, every-nth, sampling,
// burst, minimum-interval and de-duplication settings.
private inline fun logPage(level: AppLog.Level, message: () -> String) {
    val log = AppLog
    // Opts is built with its defaults on every call, so each per-call override read below comes
    // from those defaults.
    val opts = AppLog.Opts()
    val cfg = log.cfg
    if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled(TAG, level)) return
    val now = System.currentTimeMillis()
    // Without an explicit key, throttling state is shared per level, for example
    // "TemperamentPage:WARN".
    val key = opts.key ?: "$TAG:${level.name}"
    val state = log.states.getOrPut(key) {
        // A new key starts with a full burst of tokens and a window opening now.
        AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
    }
    val onceKey = opts.onceKey
    if (onceKey != null && !AppLog.onceKeys.add(onceKey)) return
    val everyNth = opts.everyNth
    // With everyNth = 3, only counts 3, 6, 9… pass; max(1, …) keeps a zero or negative setting
    // from dividing by zero.
    if (everyNth != null && state.counter.incrementAndGet() % max(1, everyNth) != 0) return
    val sample = opts.sample ?: cfg.sampling[level]
    // A rate outside 0..1 is ignored; a rate of 0.25 drops roughly three calls in four.
    if (sample != null && sample >= 0.0 && sample <= 1.0 && ThreadLocalRandom.current().nextDouble() > sample) return
    if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
        // Once the window has elapsed, the bucket refills to burstAllow.
        if (now - state.windowStart.get() >= cfg.burstWindowMs) {
            state.windowStart.set(now)
            state.tokens.set(cfg.burstAllow)
        }
        // If no token is left, the token taken here is put back so the count stays at zero, and
        // the call is counted as suppressed.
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
        // A message identical to the last one logged for this key within the dedup window is
        // dropped.
        if (msg == log.lastMsgMap[key]) {
            state.suppressed.incrementAndGet()
        } else {
            log.emitWithState(level, TAG, opts, now, state, key, msg)
        }
    } else {
        log.emitWithState(level, TAG, opts, now, state, key, message())
    }
}

private fun saveSettings(
    scope: CoroutineScope,
    currentOption: MutableState<String>,
    context: Context,
    savedOption: MutableState<String>,
    savedNames: MutableState<List<String>>,
    savedName: MutableState<String>,
    values: List<String>
) {
    val mode = uiOptionToMode(currentOption.value)
    val preset = uiOptionToPreset(currentOption.value)
    val uiName = currentTemperamentDisplayName(currentOption)
    logPage(AppLog.Level.INFO) { "saveSettings(): mode=$mode, uiName=$uiName, preset=${preset.id}" }
    // The write runs asynchronously, so the saved states below are updated before the DataStore
    // edit finishes.
    scope.launch {
        context.getAppDataStore().edit { settings ->
            settings[KEY_TEMPERAMENT_MODE] = mode
            settings[KEY_12_NOTE_NAMES] = values.joinToString(",")
            settings[KEY_12_NOTE_VALUES] = values.joinToString(",")
            settings[KEY_TEMPERAMENT_PRESET] = preset.id
        }
    }
    savedOption.value = currentOption.value
    savedNames.value = values.toList()
    // The preset id is recorded only in the "相对音分" mode; every other mode is recorded as the
    // custom preset.
    savedName.value = if (uiOptionToMode(currentOption.value) == "相对音分") preset.id else TemperamentPreset.Custom.id
}

private fun tryApply(
    context: Context,
    viewModel: TemperamentDraftViewModel,
    currentValues: MutableState<List<String>>,
    currentNames: MutableState<List<String>>,
    currentOption: MutableState<String>,
    currentFlags: MutableState<List<Boolean>>,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
    scope: CoroutineScope,
    savedOption: MutableState<String>,
    savedNames: MutableState<List<String>>,
    savedName: MutableState<String>,
    savedFlags: MutableState<List<Boolean>>
): Boolean {
    // Validation returns an ok flag and the normalized list; both must hold for the apply to
    // proceed.
    val (ok, normalized) = normalizeAndValidateAll(
        currentOption,           // UI option state (MutableState<String>)
        currentFlags,            // per-row flags (MutableState<List<Boolean>>)
        currentValues.value,     // raw input strings (List<String>)
        currentNames.value       // custom note names (List<String>)
    )

    // A failed validation returns before any state is changed or saved.
    if (!ok || normalized == null) {
        logPage(AppLog.Level.WARN) { "Apply blocked: validation failed" }
        Toast.makeText(context, "部分输入不合法，请修正后再应用", Toast.LENGTH_SHORT).show()
        return false
    }

    // 2) 收起键盘并清除焦点
    dismissKeyboardNow(focusManager, keyboardController)

    // 3) 持久化保存 + 内存状态刷新
    saveSettings(
        scope,
        currentOption,
        context,
        savedOption,
        savedNames,
        savedName,
        normalized
    )
    // The current names take the normalized values that were just saved.
    currentNames.value = normalized.toList()

    // 4) 应用后，把输入与标记状态置为“干净”
    currentValues.value = List(12) { "" }
    savedFlags.value = List(12) { false }
    currentFlags.value = List(12) { false }
    viewModel.clear()

    Toast.makeText(context, "设置已应用", Toast.LENGTH_SHORT).show()
    logPage(AppLog.Level.INFO) { "Applied settings: uiName=${currentOption.value}" }
    return true
}

private fun refreshFromSaved(
    savedOption: MutableState<String>,
    currentOption: MutableState<String>,
    savedName: MutableState<String>,
    currentName: MutableState<String>,
    savedNames: MutableState<List<String>>,
    currentNames: MutableState<List<String>>,
    currentValues: MutableState<List<String>>,
    currentFlags: MutableState<List<Boolean>>,
    savedFlags: MutableState<List<Boolean>>,
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?
) {
    // Current names get a copy of the saved list, so later edits to the current list do not reach
    // the saved one.
    currentOption.value = savedOption.value
    currentName.value = savedName.value
    currentNames.value = savedNames.value.toList()
    // Like tryApply, this clears all twelve draft rows and both flag lists, but it writes nothing
    // to storage.
    currentValues.value = List(12) { "" }
    currentFlags.value = List(12) { false }
    savedFlags.value = List(12) { false }
    dismissKeyboardNow(focusManager, keyboardController)
}
