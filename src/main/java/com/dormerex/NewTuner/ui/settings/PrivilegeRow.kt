package com.dormerex.NewTuner.ui.settings

/**
 * 会员等级（normal / sub）功能差异展示行数据。
 */
private data class PrivilegeRow(
    val name: String,
    val normalHas: Boolean,
    val subHas: Boolean,
)
