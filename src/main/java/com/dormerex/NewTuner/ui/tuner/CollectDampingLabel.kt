/*
 * Feeds the stored damping mode label to the view model each time the label changes.
 */
package com.dormerex.NewTuner.ui.tuner

import android.content.Context

import com.dormerex.NewTuner.data.getAppDataStore

import kotlinx.coroutines.flow.distinctUntilChanged

/** Pipes damping mode into [TunerViewModel]. Must stay suspending. */
suspend fun collectDampingLabel(appContext: Context, model: TunerViewModel) {
  // Repeated equal labels are dropped here, so the collector only sees real changes.
  appContext.getAppDataStore().data
      .let(::DampingModeFlow)
      .distinctUntilChanged()
      .collect(DampingLabelCollector(model))
}
