/*
 * Reads the landscape flag from each emitted Preferences snapshot and passes it to the wrapped
 * collector.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.datastore.preferences.core.Preferences
import com.dormerex.NewTuner.data.PrefKeys
import kotlinx.coroutines.flow.FlowCollector

class LandscapeModeSwitchCollector(private val unsafeFlow: FlowCollector<Boolean>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val boolean = value.get(PrefKeys.TUNER_LANDSCAPE_ENABLED)
        // A key that has never been stored yields null, so false is emitted.
        unsafeFlow.emit(boolean ?: false)
    }
}
