package com.dormerex.NewTuner.ui.settings

import androidx.datastore.preferences.core.Preferences
import com.dormerex.NewTuner.data.PrefKeys
import kotlinx.coroutines.flow.FlowCollector

// Maps each preferences snapshot to the keep-screen-on flag, off when unset.
class KeepScreenOnCollector<T>(
    private val downstream: FlowCollector<Boolean>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // The upstream must emit Preferences, since any other T fails this cast with
        // ClassCastException.
        val prefs = value as Preferences
        downstream.emit(prefs[PrefKeys.KEEP_SCREEN_ON] ?: false)
    }
}
