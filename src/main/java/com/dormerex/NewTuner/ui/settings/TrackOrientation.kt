/*
 * Copies the configuration's orientation into the given state, replacing the previously stored
 * value.
 */
package com.dormerex.NewTuner.ui.settings

import android.content.res.Configuration

import androidx.compose.runtime.MutableState

/**
 * Track last seen configuration orientation.
 */
internal suspend fun trackOrientation(
    config: Configuration,
    lastOrientation: MutableState<Int>
) {
    lastOrientation.value = config.orientation
}
