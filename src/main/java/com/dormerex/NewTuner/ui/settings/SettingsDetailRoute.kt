/*
 * Enumerates the settings detail destinations that navigation code can select; each constant names
 * one route, with Placeholder declared last.
 */
package com.dormerex.NewTuner.ui.settings

// ==================== 路由定义 ====================

enum class SettingsDetailRoute {
    Notation,
    Temperament,
    TunerStyle,
    About,
    Logs,
    Presets,
    AboutFeature,
    AboutFaq,
    AboutLegal,
    AboutLibraries,
    AboutFeedback,
    AboutCoffee,
    AboutContact,
    Login,
    Register,
    ForgotPassword,
    MemberDetail,
    MemberAvatar,
    MemberSubscription,
    DeviceLogin,
    ChangePassword,
    DeleteAccount,

    Placeholder
}
