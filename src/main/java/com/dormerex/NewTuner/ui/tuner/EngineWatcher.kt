/*
 * Syncs the view model's engine label with stored preferences: snapshots become labels, repeats
 * are dropped, and changes go into UI state.
 */
package com.dormerex.NewTuner.ui.tuner

import android.content.Context
import com.dormerex.NewTuner.data.appDataStore
import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * 等效于：
 *  val engineFlow = dataStore.data.map { it[PrefKeys.REF_TONE_ENGINE] ?: "自动" }
 *
 * 对 engineFlow 使用 distinctUntilChanged()
 */
internal class EngineWatcher(
    private val appContext: Context,
    private val viewModel: TunerViewModel,
){
    /**
     * Suspends while collecting; distinctUntilChanged skips snapshots whose label is unchanged,
     * such as writes to other preference keys.
     */
    suspend operator fun invoke() {
        EngineFlow(
            appContext.appDataStore.data
        )
            .distinctUntilChanged()
            .collect(EngineStateCollector(viewModel))
    }
}
