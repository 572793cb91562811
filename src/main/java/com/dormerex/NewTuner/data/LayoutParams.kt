/*
 * Holds dimensions, margins and font sizes for a screen layout, each with a default, so callers
 * override only what differs through named arguments or copy().
 */
package com.dormerex.NewTuner.data

import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Font sizes use sp, which scales with the user's text-size setting, while other sizes use dp;
 * noteButtonInfos defaults to an empty list, so a default instance holds no buttons.
 */
data class LayoutParams(
    val noteTitleHeight: Dp = 120.dp,
    val titleBottomMargin: Dp = 18.dp,
    val statusIndicatorMarginBottom: Dp = 20.dp,
    val statusIndicatorRowHeight: Dp = 24.dp,
    val statusTextFontSize: TextUnit = 16.sp,
    val statusGlyphSize: Dp = 20.dp,

    val modeTabsBottomMargin: Dp = 30.dp,

    val dialDiameter: Dp = 320.dp,

    val noteButtonInfos: List<NoteButtonInfo> = emptyList(),

    val dialNoteFontSize: TextUnit = 18.sp,

    val octStripWidth: Dp = 300.dp,
    val octBtnSize: Dp = 28.dp,
    val octBtnFontSize: TextUnit = 14.sp,
    val octGap: Dp = 6.dp
)
