package com.dormerex.NewTuner.ui.components

/** 统一一个数据类，集中管理音符环的几何与字号 */
internal data class NoteRingGeom(
    val centerX: Float,
    val centerY: Float,
    val noteRadiusPx: Float,      // 音符环半径
    val superscriptGapPx: Float,  // 上标间距
    val noteTextSizePx: Float,    // 音符文字基准大小
    val tangentNudgePx: Float,    // 切向微调
    val extraRightAccidentalPx: Float // 升号额外右移
)
