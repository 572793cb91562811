/*
 * One-off member-screen events; RequireRelogin carries a reason and a default toast message.
 */
package com.dormerex.NewTuner.ui.settings

sealed interface MemberUiEvent {
    data class RequireRelogin(
        val reason: String,
        val toastText: String = "登录状态已失效，请重新登录"
    ) : MemberUiEvent
}
