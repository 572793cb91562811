/*
 * Lowers resendLeft by one each second until it reaches zero; a value at or below zero returns at
 * once.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.delay

internal suspend fun resendCountdown(resendLeft: MutableState<Int>) {
    while (resendLeft.value > 0) {
        delay(1000)
        resendLeft.value = resendLeft.value - 1
    }
}
