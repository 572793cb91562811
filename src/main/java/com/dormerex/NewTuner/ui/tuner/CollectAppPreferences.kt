package com.dormerex.NewTuner.ui.tuner

import android.content.Context

import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.getAppDataStore

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * Pipes a saved setting into [TunerViewModel] as one DataStore collection loop. Must stay
 * suspending.
 */
suspend fun collectAppPreferences(appContext: Context, model: TunerViewModel) {
  // DataStore re-emits all preferences on any key change; repeats are dropped so onFftToggled
  // fires only on real flips, unset meaning false.
  appContext.getAppDataStore().data
      .map { p -> p[PrefKeys.FFT_ENABLED] ?: false }
      .distinctUntilChanged()
      .collect { enabled -> model.onFftToggled(enabled) }
}
