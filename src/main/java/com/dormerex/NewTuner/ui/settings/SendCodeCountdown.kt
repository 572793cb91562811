/*
 * Counts the view model's sendCountdown down once per second.
 */
package com.dormerex.NewTuner.ui.settings

import kotlinx.coroutines.delay

/**
 * 发送验证码后的倒计时循环：每秒把 sendCountdown 从 59 递减到 0。
 */
internal suspend fun sendCodeCountdown(model: RegisterViewModel) {
    for (cnt in 59 downTo 0) {
        // The delay runs first, so 0 is written after sixty seconds.
        delay(1000); model.ui.value = model.ui.value.copy(sendCountdown = cnt)
    }
}
