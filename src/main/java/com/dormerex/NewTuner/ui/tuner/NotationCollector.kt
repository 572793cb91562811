/*
 * Maps each preferences snapshot to the stored notation name and forwards it; when the key is
 * missing it falls back to the string form of NotationKey.EN.
 */
package com.dormerex.NewTuner.ui.tuner

import androidx.datastore.preferences.core.Preferences
import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.services.NotationKey
import kotlinx.coroutines.flow.FlowCollector

class NotationCollector<T>(private val collector: FlowCollector<String>) :
    FlowCollector<T> {
    override suspend fun emit(value: T) {
        val prefs = value as Preferences
        val mapped = prefs[PrefKeys.NOTATION] ?: NotationKey.EN.toString()
        collector.emit(mapped)
    }
}
