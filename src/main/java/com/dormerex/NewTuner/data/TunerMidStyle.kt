package com.dormerex.NewTuner.data

/** 界面1 中区风格：表盘 / 历史 / 频谱 / 标尺 / 热力图 / 乐器 */
enum class TunerMidStyle { DIAL, HISTORY, SPECTRUM, DIALMETER, HEATMAP, INSTRUMENT_GUIDE }
