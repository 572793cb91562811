/*
 * Maps each preference snapshot to the stored waveform label.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.datastore.preferences.core.Preferences
import com.dormerex.NewTuner.data.PrefKeys
import kotlinx.coroutines.flow.FlowCollector

internal class WaveformMapCollector(
    private val downstream: FlowCollector<String>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // When no waveform is stored, the label 正弦波 is sent instead.
        val label = value[PrefKeys.WAVEFORM] ?: "正弦波"
        downstream.emit(label)
    }
}
