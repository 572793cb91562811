package com.dormerex.NewTuner.ui.settings

/**
 * 折叠屏布局分类：[Tri] 三折、[Dual] 双折、[Other] 其他。
 */
private enum class FoldClass { Tri, Dual, Other }
