package com.dormerex.NewTuner.ui.welcome

/**
 * This enum is private, so only this file can use it.
 */
private enum class LegalGateState {
    CHECKING,
    NEED_CONSENT,
    CONSENTED,
    BLOCKED
}
