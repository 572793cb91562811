package com.dormerex.NewTuner.ui.components

/**
 * 频谱图的六项设置：刻度、fftN、是否谱峰圆点、是否频率标签、图表样式、地板分贝。
 */
internal data class SixState(
    val scale: SpectrumScale,
    val fftN: Int,
    val peakDots: Boolean,
    val freqLabel: Boolean,
    val chartStyle: ChartStyle,
    val floorDb: Float,
)
