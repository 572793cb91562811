package com.dormerex.NewTuner.ui.settings

/** One-shot events from DeleteAccountViewModel to the page. */
sealed interface DeleteAccountUiEvent {
    data class Toast(val message: String) : DeleteAccountUiEvent
}
