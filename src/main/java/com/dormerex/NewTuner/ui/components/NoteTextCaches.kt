package com.dormerex.NewTuner.ui.components

import androidx.compose.ui.text.TextLayoutResult

/** 所有 TextLayoutResult 的集中容器（方便复用与写入） */
internal data class NoteTextCaches(
    val baseMedium: Array<TextLayoutResult?>,
    val baseBold: Array<TextLayoutResult?>,
    val acc: Array<TextLayoutResult?>,       // 升号层
    val oct: Array<TextLayoutResult?>,       // 八度层
    val accPlaceholder: TextLayoutResult     // 升号占位
)
