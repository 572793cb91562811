/*
 * Keeps the view model's high-precision state in step with the stored preference while the calling
 * coroutine runs.
 */
package com.dormerex.NewTuner.ui.tuner

import android.content.Context
import com.dormerex.NewTuner.data.appDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged

internal suspend fun collectHighPrecision(appContext: Context, model: TunerViewModel) {
    val highPrecisionFlow: Flow<Boolean> =
        HighPrecisionFlow(appContext.appDataStore.data).distinctUntilChanged()
    highPrecisionFlow.collect(HighPrecisionStateCollector(model))
}
