package com.dormerex.NewTuner.ui.tuner

// 顶层枚举，选项描述如下：
internal enum class BottomTabItemLayout {
    /**
     * Icon/label arrangement of one tab item.
     */
    IconTopTextBottom, // 外观：上面图标，下面文字
    IconLeftTextRight, // 外观：左面图标，右面文字
}
