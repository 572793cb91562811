/*
 * Pulls the stored notation string out of each Preferences snapshot and passes it to the wrapped
 * String collector.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.datastore.preferences.core.Preferences

import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.services.NotationKey

import kotlinx.coroutines.flow.FlowCollector

class NotationMappedCollector(private val collector: FlowCollector<String>) :
        FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // If the key is absent, NotationKey.EN's string form is sent instead, so downstream gets a
        // value for every snapshot.
        val raw = value[PrefKeys.NOTATION] ?: NotationKey.EN.toString()
        collector.emit(raw)
    }
}
