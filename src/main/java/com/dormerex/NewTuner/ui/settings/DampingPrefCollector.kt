/*
 * Reduces each preferences snapshot to its damping mode string and falls back to a fixed default
 * when the key is unset.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.datastore.preferences.core.Preferences
import com.dormerex.NewTuner.data.PrefKeys
import kotlinx.coroutines.flow.FlowCollector

internal class DampingPrefCollector(
    private val downstream: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[PrefKeys.DAMPING_MODE] ?: "中")
    }
}
