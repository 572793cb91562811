/*
 * Narrows the preferences stream to the temperament name, giving downstream code one string per
 * stored snapshot.
 */
package com.dormerex.NewTuner.ui.tuner

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Reads only [PrefKeys.TEMPERAMENT] for ideal-cent recomputation. */
internal class TemperamentFlow(
  private val upstream: Flow<Preferences>,
) : Flow<String> {
  override suspend fun collect(collector: FlowCollector<String>) {
    // Each call to collect starts a fresh upstream collection.
    upstream.collect(TemperamentMapper(collector))
  }
}
