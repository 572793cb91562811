package com.dormerex.NewTuner.ui.settings

/** One-shot events from LoginViewModel to the login page. */
sealed interface LoginUiEvent {
    data object LoginSuccess : LoginUiEvent
    data class Toast(val message: String) : LoginUiEvent
}
