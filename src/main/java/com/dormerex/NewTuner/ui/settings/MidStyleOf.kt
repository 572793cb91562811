/*
 * Reads the stored mid style, or INSTRUMENT_GUIDE when the key is absent.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.datastore.preferences.core.Preferences

import com.dormerex.NewTuner.data.PrefKeys

fun Preferences.midStyleOf(): String = this[PrefKeys.TUNER_MID_STYLE] ?: "INSTRUMENT_GUIDE"
