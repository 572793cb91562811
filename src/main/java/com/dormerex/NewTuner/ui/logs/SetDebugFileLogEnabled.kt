/*
 * Writes the debug file-log flag into preferences being changed inside an open edit block.
 */
package com.dormerex.NewTuner.ui.logs

import androidx.datastore.preferences.core.MutablePreferences
import com.dormerex.NewTuner.data.PrefKeys

internal fun setDebugFileLogEnabled(prefs: MutablePreferences, enabled: Boolean) {
    prefs[PrefKeys.DEBUG_FILE_LOG_ENABLED] = enabled
}
