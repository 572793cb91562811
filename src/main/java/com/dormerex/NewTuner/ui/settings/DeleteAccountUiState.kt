/*
 * Holds delete-account screen state: loading, error, success, email, resend countdown,
 * verification id.
 */
package com.dormerex.NewTuner.ui.settings

data class DeleteAccountUiState(
    val loading: Boolean = false,
    val error: String? = null,
    val success: Boolean = false,
    val email: String = "",
    val sendCountdown: Int = 0,
    val verificationId: String? = null,
)
