/*
 * Passes each notation value from the app DataStore that differs from the previous one to an
 * AttachContext2Collector built on the view model, suspending while the flow keeps emitting.
 */
package com.dormerex.NewTuner.ui.tuner

import android.content.Context
import com.dormerex.NewTuner.data.appDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged

internal suspend fun collectNotation(appContext: Context, model: TunerViewModel) {
    val notationFlow: Flow<String> =
        NotationFlow(appContext.appDataStore.data).distinctUntilChanged()
    notationFlow.collect(AttachContext2Collector(model))
}
