/*
 * Mirrors the stored waveform choice into the model's UI state as a label, and suspends for as
 * long as collection runs.
 */
package com.dormerex.NewTuner.ui.settings

import android.content.Context
import com.dormerex.NewTuner.data.appDataStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged

internal suspend fun CoroutineScope.observeWaveform(appContext: Context, model: SettingsViewModel) {
    // Only label changes pass, so edits to other preferences leave the UI state alone.
    val flow = appContext.appDataStore.data.let { upstream ->
        WaveformMappedFlow(upstream).distinctUntilChanged()
    }
    flow.collect(WaveformCollector(model))
}
