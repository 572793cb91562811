/*
 * Turns (label, semitones) pairs into settings UI state updates.
 */
package com.dormerex.NewTuner.ui.settings

import kotlinx.coroutines.flow.FlowCollector

/** 接收移调半音数和文本，更新 UI 状态。 */
internal class TransposeCollector(
    private val model: SettingsViewModel,
) : FlowCollector<Pair<String, Int>> {
    /**
     * The first element is the label and the second is the semitone count; all other state fields
     * are carried over by copy.
     */
    override suspend fun emit(value: Pair<String, Int>) {
        model._ui.emit(
            model._ui.value.copy(
                transposeSemitones = value.second,
                transposeLabel = value.first,
            )
        )
    }
}
