/*
 * Syncs the view model's waveform label with stored preferences: snapshots become names, repeats
 * are dropped, and changes go into UI state.
 */
package com.dormerex.NewTuner.ui.tuner

import android.content.Context
import com.dormerex.NewTuner.data.appDataStore
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * 等效于：
 *  val waveformFlow = dataStore.data.map { it[PrefKeys.WAVEFORM] ?: "正弦波" }
 *
 * 对 waveformFlow 使用 distinctUntilChanged()
 */
internal class WaveformWatcher(
    private val appContext: Context,
    private val viewModel: TunerViewModel,
){
    /**
     * Suspends while collecting; distinctUntilChanged skips snapshots whose name is unchanged,
     * such as writes to other preference keys.
     */
    suspend operator fun invoke() {
        WaveformFlow(
            appContext.appDataStore.data
        )
            .distinctUntilChanged()
            .collect(WaveformStateCollector(viewModel))
    }
}
