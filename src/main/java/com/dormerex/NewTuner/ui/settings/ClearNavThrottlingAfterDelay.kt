package com.dormerex.NewTuner.ui.settings

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

/**
 * Clears navigation throttling after the throttle delay.
 */
internal suspend fun clearNavThrottlingAfterDelay(
    navThrottleMs: Long,
    navThrottling: MutableState<Boolean>
) {
    // If the coroutine is cancelled during the delay, throttling stays set.
    delay(navThrottleMs)
    navThrottling.value = false
}
