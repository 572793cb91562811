package com.dormerex.NewTuner.ui.welcome

/**
 * 协议闸门状态。CHECKING/NEED_CONSENT/CONSENTED/BLOCKED 用于 WelcomeScreen.kt；
 * UNKNOWN/DECLINED/LOCKED 用于 WelcomeScreenKt.kt 的简版闸门。
 */
internal enum class LegalGateState {
    CHECKING,
    NEED_CONSENT,
    CONSENTED,
    BLOCKED,
    UNKNOWN,
    DECLINED,
    LOCKED
}
