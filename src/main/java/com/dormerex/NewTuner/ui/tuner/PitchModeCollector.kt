/*
 * Maps each preferences snapshot to the reference-pitch mode string and passes it on, using a
 * fixed default string when the key is unset.
 */
package com.dormerex.NewTuner.ui.tuner

import androidx.datastore.preferences.core.Preferences
import com.dormerex.NewTuner.data.PrefKeys
import kotlinx.coroutines.flow.FlowCollector

class PitchModeCollector<T>(private val collector: FlowCollector<String>) :
    FlowCollector<T> {
    override suspend fun emit(value: T) {
        val prefs = value as Preferences
        collector.emit(prefs[PrefKeys.REF_PITCH_MODE] ?: "固定音高")
    }
}
