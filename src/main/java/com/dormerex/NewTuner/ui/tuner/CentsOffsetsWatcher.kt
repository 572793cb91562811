/*
 * Collects the app data store, sending each new cents-offsets string to CentsOffsetsCollector
 * until cancelled or the flow ends.
 */
package com.dormerex.NewTuner.ui.tuner

import android.content.Context
import com.dormerex.NewTuner.data.getAppDataStore
import kotlinx.coroutines.flow.distinctUntilChanged

internal suspend fun centsOffsetsWatcher(
    appContext: Context,
    model: TunerViewModel
) {
    // Repeated strings are dropped, so edits to other keys cause no reparse.
    CentsOffsetsMapFlow(appContext.getAppDataStore().data)
        .distinctUntilChanged()
        .collect(CentsOffsetsCollector(model))
}
