/*
 * Requests an SMS code for a phone rebind, stores any error in Compose state, and on success
 * starts a resend cooldown.
 */
package com.dormerex.NewTuner.ui.settings

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun sendPhoneCodeAction(
    vm: MemberDetailViewModel,
    trimmed: String,
    context: Context,
    scope: CoroutineScope,
    sendingSms: MutableState<Boolean>,
    phoneError: MutableState<String>,
    resendSmsLeft: MutableState<Int>
) {
    val err = vm.startPhoneRebind(trimmed)
    sendingSms.value = false
    if (err != null) {
        phoneError.value = err
        Toast.makeText(context, err, Toast.LENGTH_SHORT).show()
    } else {
        Toast.makeText(context, "验证码已发送，请查收", Toast.LENGTH_SHORT).show()
        resendSmsLeft.value = 60
        // Launched in the given scope, so this returns at once while resendSmsCountdown ticks 60
        // down to 0, one step per second.
        scope.launch { resendSmsCountdown(resendSmsLeft) }
    }
}
