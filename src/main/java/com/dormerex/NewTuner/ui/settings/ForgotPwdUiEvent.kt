package com.dormerex.NewTuner.ui.settings

/** One-shot events from ForgotPasswordViewModel to the page. */
sealed interface ForgotPwdUiEvent {
    data class Toast(val message: String) : ForgotPwdUiEvent
}
