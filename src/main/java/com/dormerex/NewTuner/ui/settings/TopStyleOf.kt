/*
 * Reads the stored top style, or TITLE when the key is absent.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.datastore.preferences.core.Preferences

import com.dormerex.NewTuner.data.PrefKeys

fun Preferences.topStyleOf(): String = this[PrefKeys.TUNER_TOP_STYLE] ?: "TITLE"
