/*
 * Immutable state for a forgot-password screen: loading, resend countdown, verification id, email
 * check result, error and success flag.
 */
package com.dormerex.NewTuner.ui.settings

data class ForgotPwdUiState(
    val loading: Boolean = false,
    val sendCountdown: Int = 0,
    val verificationId: String? = null,
    val emailChecking: Boolean = false,
    val emailExists: Boolean? = null,
    val error: String? = null,
    val success: Boolean = false,
)
