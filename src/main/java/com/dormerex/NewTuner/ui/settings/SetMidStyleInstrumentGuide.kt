/*
 * Sets the instrument-guide mid style on preferences being edited; the caller's edit block saves
 * it.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.datastore.preferences.core.MutablePreferences

import com.dormerex.NewTuner.data.PrefKeys

private fun MutablePreferences.setMidStyleInstrumentGuide() {
    this[PrefKeys.TUNER_MID_STYLE] = "INSTRUMENT_GUIDE"
}
