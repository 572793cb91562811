package com.dormerex.NewTuner.ui.tuner

import android.content.Context

import com.dormerex.NewTuner.data.getAppDataStore

import kotlinx.coroutines.flow.distinctUntilChanged

/**
 * Pipes temperament name into [TunerViewModel] and recalculates ideal cents. Must stay suspending.
 */
suspend fun collectTemperament(appContext: Context, model: TunerViewModel) {
  // Repeats are dropped after mapping, so changes to unrelated preference keys don't trigger an
  // ideal-cent recompute.
  appContext.getAppDataStore().data
      .let(::TemperamentFlow)
      .distinctUntilChanged()
      .collect(TemperamentCollector(model))
}
