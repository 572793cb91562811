/*
 * Maps each preferences snapshot to its temperament name for the wrapped collector.
 */
package com.dormerex.NewTuner.ui.tuner

import androidx.datastore.preferences.core.Preferences

import com.dormerex.NewTuner.data.PrefKeys

import kotlinx.coroutines.flow.FlowCollector

internal class TemperamentMapper(
  private val collector: FlowCollector<String>,
) : FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences): Unit {
    // A missing key falls back to the fixed default temperament label, so the value is never null.
    collector.emit(value[PrefKeys.TEMPERAMENT] ?: "十二平均律")
  }
}
