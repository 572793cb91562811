/*
 * Reads the app's preference store for the top tuner style name, using "TITLE" when none is
 * stored, and hands each changed name to a TopStyleCollector built with this scope and view model.
 */
package com.dormerex.NewTuner.ui.tuner

import android.content.Context

import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.getAppDataStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.map

internal suspend fun TunerViewModel.attachContext15(scope: CoroutineScope, appContext: Context) {
    // The collect call suspends for as long as the store's flow keeps emitting, so callers must
    // run this in its own coroutine.
    getAppDataStore(appContext).data
        .map { prefs -> prefs[PrefKeys.TUNER_TOP_STYLE] ?: "TITLE" }
        .distinctUntilChanged()
        .collect(TopStyleCollector(scope, this))
}
