/*
 * Narrows the preferences stream to its damping mode string by wrapping the downstream collector
 * in a mapper.
 */
package com.dormerex.NewTuner.ui.tuner

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Reads only [PrefKeys.DAMPING_MODE] from the saved preferences. */
internal class DampingModeFlow(
  private val upstream: Flow<Preferences>,
) : Flow<String> {
  override suspend fun collect(collector: FlowCollector<String>) {
    // Each call to collect starts its own upstream collection.
    upstream.collect(DampingModeMapper(collector))
  }
}
