/*
 * Holds a private cancel-button label that draws the text 取消 in the theme's inactive button
 * foreground color.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dormerex.NewTuner.ui.theme.buttonInactiveFg

private val cancelLabel: @Composable RowScope.() -> Unit = { Text("取消", color = buttonInactiveFg) }
