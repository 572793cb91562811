/*
 * Pulls the stored reference pitch mode string out of each Preferences snapshot and passes it on,
 * using a fixed literal default when the key is absent.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.datastore.preferences.core.Preferences

import com.dormerex.NewTuner.data.PrefKeys

import kotlinx.coroutines.flow.FlowCollector

class RefPitchMappedCollector(private val collector: FlowCollector<String>) :
        FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val v = value[PrefKeys.REF_PITCH_MODE] ?: "固定音高"
        collector.emit(v)
    }
}
