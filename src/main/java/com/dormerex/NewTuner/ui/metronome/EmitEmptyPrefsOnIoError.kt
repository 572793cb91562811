/*
 * Turns an IOException from a preferences flow into a single empty Preferences emission, so
 * collectors fall back to defaults.
 */
package com.dormerex.NewTuner.ui.metronome

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.emptyPreferences
import kotlinx.coroutines.flow.FlowCollector
import java.io.IOException

private suspend fun FlowCollector<Preferences>.emitEmptyPrefsOnIoError(e: Throwable) {
    if (e is IOException) {
        emit(emptyPreferences())
    } else {
        // Any other failure, cancellation included, is rethrown unchanged.
        throw e
    }
}
