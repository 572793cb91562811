/*
 * Settings screen state: text labels, numeric values, dialog flags and an optional pending scale,
 * all with defaults.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.compose.ui.graphics.Color

/**
 * Every property is a val, so changed state means a new instance via copy(); equals compares all
 * sixteen fields.
 */
data class SettingsUi(
    val accentColor: Color = Color(0xFFFFC300),
    val themeName: String = "琥珀黄",
    val appearanceLabel: String = "跟随系统",
    val dampingLabel: String = "中",
    val a4Hz: Int = 440,
    val transposeSemitones: Int = 0,
    val transposeLabel: String = "C",
    val waveformLabel: String = "正弦波",
    val refToneEngineLabel: String = "自动",
    val notationLabel: String = "English",
    val temperamentLabel: String = "十二平均律",
    val refPitchModeLabel: String = "固定音高",
    val showThemeDialog: Boolean = false,
    val uiScaleLabel: String = "默认",
    val showUiScaleDialog: Boolean = false,
    val pendingUiScale: Float? = null
)
