package com.dormerex.NewTuner.ui.settings

import kotlinx.coroutines.delay

suspend fun ForgotPasswordViewModel.runSendCountdown(seconds: Int) {
    // With seconds 3, publishes 2, 1, 0 a second apart; seconds of 0 or less does nothing.
    for (remaining in (seconds - 1) downTo 0) {
        delay(1000)
        ui.value = ui.value.copy(sendCountdown = remaining)
    }
}
