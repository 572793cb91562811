/*
 * Immutable login screen state that LoginViewModel replaces through copy on every change.
 */
package com.dormerex.NewTuner.ui.settings

data class LoginUiState(
    val loading: Boolean = false,
    val error: String? = null,
    val identifierChecking: Boolean = false,
    val identifierExists: Boolean? = null // null=未检测；true=已注册；false=未注册
)
