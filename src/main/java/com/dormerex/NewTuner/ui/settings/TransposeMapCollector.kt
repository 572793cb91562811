package com.dormerex.NewTuner.ui.settings

import androidx.datastore.preferences.core.Preferences
import com.dormerex.NewTuner.data.PrefKeys
import kotlinx.coroutines.flow.FlowCollector

/** Maps each preferences snapshot to the transpose (label, semitones) pair; defaults "C", 0. */
internal class TransposeMapCollector(private val collector: FlowCollector<Pair<String, Int>>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        collector.emit((value[PrefKeys.TRANSPOSE_LABEL] ?: "C") to (value[PrefKeys.TRANSPOSE_SEMITONES] ?: 0))
    }
}
