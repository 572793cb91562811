/*
 * Writes ms under METRONOME_AUTO_EVERY_MS; negatives clamp to 0L, so -250 is stored as 0.
 */
package com.dormerex.NewTuner.ui.metronome

import androidx.datastore.preferences.core.MutablePreferences
import com.dormerex.NewTuner.data.PrefKeys

internal fun MutablePreferences.setAutoEveryMs(ms: Long) {
    this[PrefKeys.METRONOME_AUTO_EVERY_MS] = ms.coerceAtLeast(0L)
}
