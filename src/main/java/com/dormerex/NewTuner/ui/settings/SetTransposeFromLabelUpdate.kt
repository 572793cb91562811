/*
 * Shows the new transpose values first, then saves a label and semitone count that may differ from
 * those shown.
 */
package com.dormerex.NewTuner.ui.settings

private suspend fun SettingsViewModel.setTransposeFromLabelUpdate(
    uiSemitones: Int,
    uiNoteLabel: String,
    label: String,
    semitones: Int
) {
    _ui.emit(_ui.value.copy(transposeSemitones = uiSemitones, transposeLabel = uiNoteLabel))
    repo.saveTranspose(label, semitones)
}
