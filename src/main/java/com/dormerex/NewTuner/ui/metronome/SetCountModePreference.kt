/*
 * Stores the CountMode as its enum constant name, so renaming a constant changes the saved string.
 */
package com.dormerex.NewTuner.ui.metronome

import androidx.datastore.preferences.core.MutablePreferences
import com.dormerex.NewTuner.data.PrefKeys

internal fun MutablePreferences.setCountMode(next: MetronomeViewModel.CountMode) {
    this[PrefKeys.METRONOME_COUNT_MODE] = next.name
}
