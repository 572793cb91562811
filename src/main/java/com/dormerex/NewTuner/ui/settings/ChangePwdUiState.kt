/*
 * Holds the change-password screen's loading flag, error message and success flag.
 */
package com.dormerex.NewTuner.ui.settings

data class ChangePwdUiState(
    val loading: Boolean = false,
    val error: String? = null,
    val success: Boolean = false,
)
