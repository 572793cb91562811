/*
 * Writes bars under METRONOME_AUTO_EVERY_BARS; negatives clamp to 0, so -3 is stored as 0.
 */
package com.dormerex.NewTuner.ui.metronome

import androidx.datastore.preferences.core.MutablePreferences
import com.dormerex.NewTuner.data.PrefKeys

internal fun MutablePreferences.setAutoEveryBars(bars: Int) {
    this[PrefKeys.METRONOME_AUTO_EVERY_BARS] = bars.coerceAtLeast(0)
}
