package com.dormerex.NewTuner.ui.settings

/** One-shot events from RegisterViewModel to the register page. */
sealed interface RegisterUiEvent {
    data class Toast(val message: String) : RegisterUiEvent
}
