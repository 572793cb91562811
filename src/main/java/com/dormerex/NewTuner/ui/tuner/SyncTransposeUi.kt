/*
 * Reads the same transpose key as syncTransposeSemitones, but stores the value in _uiState rather
 * than in a view-model field.
 */
package com.dormerex.NewTuner.ui.tuner

import android.content.Context
import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.appDataStore
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update

/**
 * 监听移调半音设置，写入界面状态后立即刷新文字并重新计算目标音高。
 */
internal suspend fun TunerViewModel.syncTransposeUi(appContext: Context) {
    appContext.appDataStore.data
        .map { prefs -> prefs[PrefKeys.TRANSPOSE_SEMITONES] ?: 0 }
        .distinctUntilChanged()
        .collect { v ->
            _uiState.update { it.copy(transposeSemitones = v) }
            // This is called after update returns, so the new semitone value is already committed
            // to _uiState.
            scheduleTextUpdatesImmediate()
            recomputeIdealFromState()
        }
}
