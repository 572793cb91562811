package com.dormerex.NewTuner.ui.settings

import androidx.datastore.preferences.core.Preferences

import com.dormerex.NewTuner.data.PrefKeys

import kotlinx.coroutines.flow.FlowCollector

// Maps each preferences snapshot to the avatar local path and forwards it downstream.
class AvatarPathCollector(
    private val collector: FlowCollector<String?>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // This emits null when the key is absent, so a missing avatar reaches downstream as null.
        collector.emit(value[PrefKeys.AVATAR_LOCAL_PATH])
    }
}
