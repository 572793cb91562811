package com.dormerex.NewTuner.core

/**
 * 预加载的设置子集。
 */
data class PreloadedSettings(
    val themeName: String,
    val accentColorHex: String,
    val appearanceLabel: String,
    val dampingLabel: String,
    /** A4 参考频率 Hz */
    val a4Hz: Int,
    /** 移调半音 */
    val transposeSemitones: Int,
    val transposeLabel: String,
    val waveformLabel: String,
    val refToneEngineLabel: String,
    val refPitchMode: String,
    val notationLabel: String,
    val temperamentLabel: String,
    val centsOffsets: String,
    val tunerTopStyleName: String,
    val tunerMidStyleName: String,
    val tunerHighPrecision: Boolean,
    val keepScreenOn: Boolean,
    val refEqEnabled: Boolean,
    val spectrumScaleMode: String,
    val spectrumFftN: Int,
    val spectrumLabelPeakDots: Boolean,
    val spectrumLabelFreq: Boolean,
    val spectrumChartStyle: String,
    val heatmapScaleMode: String,
    val heatmapFftN: Int,
    /** 频谱地板 dB */
    val spectrumFloorDbLast: Float,
    /** 当前选中乐器名 */
    val currentInstrument: String
)
