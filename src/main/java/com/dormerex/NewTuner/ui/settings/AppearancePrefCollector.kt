/*
 * Reduces each preferences snapshot to its appearance string and emits a fixed default label when
 * the key is absent.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.datastore.preferences.core.Preferences
import com.dormerex.NewTuner.data.PrefKeys
import kotlinx.coroutines.flow.FlowCollector

internal class AppearancePrefCollector(
    private val downstream: FlowCollector<String>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(value[PrefKeys.APPEARANCE] ?: "跟随系统")
    }
}
