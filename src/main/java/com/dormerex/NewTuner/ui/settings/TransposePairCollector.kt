/*
 * Reads each Preferences snapshot as a (label, semitones) pair and forwards it to the wrapped
 * collector.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.datastore.preferences.core.Preferences

import com.dormerex.NewTuner.data.PrefKeys

import kotlinx.coroutines.flow.FlowCollector

/** 将 DataStore 的 (label, semitones) 组合成 Pair 交给收集器；无保存的文本时由半音数生成。 */
internal class TransposePairCollector<T>(
    private val collector: FlowCollector<Pair<String, Int>>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Each value must be Preferences whatever T is; any other type makes the cast throw.
        val prefs = value as Preferences
        val semis = prefs[PrefKeys.TRANSPOSE_SEMITONES] ?: 0
        // Missing semitones count as 0, and a missing saved label is generated from that count by
        // transposeLabel.
        val label = prefs[PrefKeys.TRANSPOSE_LABEL] ?: transposeLabel(semis)
        collector.emit(label to semis)
    }
}
