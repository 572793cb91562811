/*
 * Turns each Preferences snapshot into the accent-vibrate flag for the wrapped collector.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.datastore.preferences.core.Preferences
import com.dormerex.NewTuner.data.PrefKeys
import kotlinx.coroutines.flow.FlowCollector

class MetronomeAccentVibrateSwitchIv8Collector(private val unsafeFlow: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Any exception from the lookup is caught and, like a missing key, ends up emitted as
        // false.
        val boolean = runCatching { value.get(PrefKeys.METRONOME_ACCENT_VIBRATE_ENABLED) }.getOrNull()
        unsafeFlow.emit(boolean ?: false)
    }
}
