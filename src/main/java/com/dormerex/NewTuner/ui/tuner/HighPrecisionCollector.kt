/*
 * Turns each DataStore preferences snapshot into the high-precision flag and passes it downstream,
 * emitting false when the key is unset.
 */
package com.dormerex.NewTuner.ui.tuner

import androidx.datastore.preferences.core.Preferences
import com.dormerex.NewTuner.data.PrefKeys
import kotlinx.coroutines.flow.FlowCollector

class HighPrecisionCollector<T>(private val collector: FlowCollector<Boolean>) :
    FlowCollector<T> {
    override suspend fun emit(value: T) {
        val prefs = value as Preferences
        collector.emit(prefs[PrefKeys.TUNER_HIGH_PRECISION] ?: false)
    }
}
