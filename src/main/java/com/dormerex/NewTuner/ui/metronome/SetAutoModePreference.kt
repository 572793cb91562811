/*
 * Stores the AutoMode as its enum constant name, so renaming a constant changes the saved string.
 */
package com.dormerex.NewTuner.ui.metronome

import androidx.datastore.preferences.core.MutablePreferences
import com.dormerex.NewTuner.data.PrefKeys

internal fun MutablePreferences.setAutoMode(next: MetronomeViewModel.AutoMode) {
    this[PrefKeys.METRONOME_AUTO_MODE] = next.name
}
