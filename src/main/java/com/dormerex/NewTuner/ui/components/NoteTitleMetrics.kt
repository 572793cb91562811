package com.dormerex.NewTuner.ui.components

import androidx.compose.ui.unit.Dp

/**
 * 标题宽度规划：“基准音”与“其他音”各自的建议最小宽度(Dp)。
 */
data class NoteTitleMetrics(
    val baseWidthDp: Dp,
    val sideWidthDp: Dp
)
