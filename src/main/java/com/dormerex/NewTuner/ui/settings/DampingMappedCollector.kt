package com.dormerex.NewTuner.ui.settings

import androidx.datastore.preferences.core.Preferences
import com.dormerex.NewTuner.data.PrefKeys
import kotlinx.coroutines.flow.FlowCollector

/** Maps each preferences snapshot to the damping label (main-store key, default "中"). */
class DampingMappedCollector(private val collector: FlowCollector<String>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit(value[PrefKeys.DAMPING_MODE] ?: "中")
    }
}
