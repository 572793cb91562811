/*
 * Mirrors the keep-screen-on preference, false when unset, into the view model for as long as the
 * store emits.
 */
package com.dormerex.NewTuner.ui.tuner

import android.content.Context

import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.getAppDataStore

import kotlinx.coroutines.flow.map

internal suspend fun TunerViewModel.attachContext17(appContext: Context) {
    // There is no distinctUntilChanged here, so every store update writes the flag again.
    getAppDataStore(appContext).data
        .map { prefs -> prefs[PrefKeys.KEEP_SCREEN_ON] ?: false }
        .collect(TunerViewModelAttachContext17Collector(this))
}
