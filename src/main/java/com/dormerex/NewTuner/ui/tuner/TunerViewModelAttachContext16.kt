/*
 * Follows the stored mid tuner style name, using "INSTRUMENT_GUIDE" when none is stored, and
 * passes each new name to a collector that updates the view model.
 */
package com.dormerex.NewTuner.ui.tuner

import android.content.Context

import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.getAppDataStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

internal suspend fun TunerViewModel.attachContext16(scope: CoroutineScope, appContext: Context) {
    // Any write to the store emits new preferences, so distinctUntilChanged drops repeats of the
    // same name.
    getAppDataStore(appContext).data
        .map { prefs -> prefs[PrefKeys.TUNER_MID_STYLE] ?: "INSTRUMENT_GUIDE" }
        .distinctUntilChanged()
        .collect(TunerViewModelAttachContext16Collector(scope, this))
}
