/*
 * Layout sizes in dp: top and bottom padding and page content width.
 */
package com.dormerex.NewTuner.core

data class PreloadedLayout(
    val topPaddingDp: Int,
    val bottomPaddingDp: Int,
    val pageContentWidthDp: Int
)
