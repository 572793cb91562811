/*
 * Handles the one-shot events that LoginViewModel sends on its events flow. A Toast event shows a
 * short Android toast with the event's text. LoginSuccess first clears the WeChat auth replay and
 * resets the view model's third-party in-flight flags, then calls onLoginSuccess, so that state is
 * already clean when the callback runs.
 */
package com.dormerex.NewTuner.ui.settings

import android.content.Context
import android.widget.Toast

import com.dormerex.NewTuner.ui.wechat.WechatAuthBus

import kotlinx.coroutines.flow.FlowCollector

private class LoginEventCollector(
    private val context: Context,
    private val realVm: LoginViewModel,
    private val onLoginSuccess: () -> Unit
) : FlowCollector<LoginUiEvent> {
    override suspend fun emit(value: LoginUiEvent) {
        when (value) {
            is LoginUiEvent.Toast ->
                Toast.makeText(context, value.message, Toast.LENGTH_SHORT).show()
            LoginUiEvent.LoginSuccess -> {
                WechatAuthBus.clearReplay()
                realVm.clearSocialAuthInFlight()
                onLoginSuccess()
            }
        }
    }
}
