/*
 * Writes the chosen instrument name into a preferences edit under CURRENT_INSTRUMENT.
 */
package com.dormerex.NewTuner.ui.tuner

import androidx.datastore.preferences.core.MutablePreferences
import com.dormerex.NewTuner.data.PrefKeys

private suspend fun instrumentSelectedEdit(name: String, it: MutablePreferences) {
    it[PrefKeys.CURRENT_INSTRUMENT] = name
}
