/*
 * Asks the view model to send an email rebind code and reports the outcome through Compose state
 * and toasts. On success it sets a 60-second resend cooldown and starts the countdown in the
 * caller's scope.
 */
package com.dormerex.NewTuner.ui.settings

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun sendVerificationCode(
    vm: MemberDetailViewModel,
    trimmed: String,
    context: Context,
    scope: CoroutineScope,
    sendingCode: MutableState<Boolean>,
    emailError: MutableState<String?>,
    resendLeft: MutableState<Int>,
) {
    val err = vm.startEmailRebind(trimmed)
    sendingCode.value = false
    if (err != null) {
        emailError.value = err
        Toast.makeText(context, err, Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(context, "验证码已发送，请查收", Toast.LENGTH_SHORT).show()
        resendLeft.value = 60
        // Launched rather than awaited, so this function returns while the countdown keeps
        // running.
        scope.launch {
            resendCountdown(resendLeft)
        }
    }
}
