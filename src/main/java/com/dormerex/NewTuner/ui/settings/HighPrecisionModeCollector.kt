package com.dormerex.NewTuner.ui.settings

import androidx.datastore.preferences.core.Preferences
import com.dormerex.NewTuner.data.PrefKeys
import kotlinx.coroutines.flow.FlowCollector

// Maps each preferences snapshot to the high-precision flag, off when unset.
class HighPrecisionModeCollector<T>(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // T is unchecked, so the upstream must emit Preferences; any other type throws
        // ClassCastException here.
        val prefs = value as Preferences
        downstream.emit(prefs[PrefKeys.TUNER_HIGH_PRECISION] ?: false)
    }
}
