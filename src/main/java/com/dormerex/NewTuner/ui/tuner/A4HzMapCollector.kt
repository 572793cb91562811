/*
 * Reduces each Preferences snapshot to its A4 value and forwards it to the wrapped Int collector,
 * one emission per snapshot.
 */
package com.dormerex.NewTuner.ui.tuner

import androidx.datastore.preferences.core.Preferences
import com.dormerex.NewTuner.data.PrefKeys
import kotlinx.coroutines.flow.FlowCollector

/**
 * 等效于：
 *  val a4Flow = dataStore.data.map { it[PrefKeys.A4_HZ] ?: 440 }
 */
class A4HzMapCollector(
    private val collector: FlowCollector<Int>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // An unset key falls back to 440.
        val a4 = value[PrefKeys.A4_HZ] ?: 440
        collector.emit(a4)
    }
}
