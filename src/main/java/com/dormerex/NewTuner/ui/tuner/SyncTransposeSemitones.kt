/*
 * Keeps the view model's transposeSemitones field in step with the stored transpose setting,
 * treating an unset key as 0 semitones.
 */
package com.dormerex.NewTuner.ui.tuner

import android.content.Context
import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.appDataStore
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

internal suspend fun TunerViewModel.syncTransposeSemitones(appContext: Context) {
    appContext.appDataStore.data
        .map { prefs -> prefs[PrefKeys.TRANSPOSE_SEMITONES] ?: 0 }
        .distinctUntilChanged()
        .collect { v ->
            transposeSemitones = v
            // Both refreshes run only after the new value is stored, and only when it has changed.
            scheduleTextUpdatesImmediate()
            recomputeIdealFromState()
        }
}
