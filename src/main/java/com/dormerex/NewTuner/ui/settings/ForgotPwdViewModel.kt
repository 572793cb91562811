/*
 * Declares only a private log tag string for this file.
 */
package com.dormerex.NewTuner.ui.settings

private const val LOG_TAG = "ForgotPwdVM"
