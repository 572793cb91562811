/*
 * Turns each Preferences snapshot into the DEBUG_FILE_LOG_ENABLED flag, treating a missing key as
 * false, and passes it straight on to the wrapped Boolean collector.
 */
package com.dormerex.NewTuner.ui.logs

import androidx.datastore.preferences.core.Preferences
import com.dormerex.NewTuner.data.PrefKeys
import kotlinx.coroutines.flow.FlowCollector

private class DebugFileLogCollector(
    private val collector: FlowCollector<Boolean>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val enabled = value[PrefKeys.DEBUG_FILE_LOG_ENABLED] ?: false
        collector.emit(enabled)
    }
}
