package com.dormerex.NewTuner.ui.settings

/** 离开登录页的原因 */
internal enum class LeaveReason { SystemBack, ExternalNavigate, ApplyOnly }
