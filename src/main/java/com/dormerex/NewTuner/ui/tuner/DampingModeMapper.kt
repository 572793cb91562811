/*
 * Maps each preferences snapshot to its damping mode and passes it downstream.
 */
package com.dormerex.NewTuner.ui.tuner

import androidx.datastore.preferences.core.Preferences

import com.dormerex.NewTuner.data.PrefKeys

import kotlinx.coroutines.flow.FlowCollector

internal class DampingModeMapper(
  private val collector: FlowCollector<String>,
) : FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences): Unit {
    // An unset key yields the fixed default label, so downstream always receives a string.
    collector.emit(value[PrefKeys.DAMPING_MODE] ?: "中")
  }
}
