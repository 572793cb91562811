package com.dormerex.NewTuner.ui.settings

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Counts the SMS resend cooldown down by one every second until it reaches zero.
internal suspend fun resendSmsCountdown(resendSmsLeft: MutableState<Int>) {
    while (resendSmsLeft.value > 0) {
        // A start value of 60 reaches zero after 60 seconds.
        delay(1000)
        resendSmsLeft.value--
    }
}
