package com.dormerex.NewTuner.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.dormerex.NewTuner.ui.theme.AccentColor
import com.dormerex.NewTuner.ui.theme.CardBg
import com.dormerex.NewTuner.ui.theme.DividerColor
import com.dormerex.NewTuner.ui.theme.PageBg
import com.dormerex.NewTuner.ui.theme.TextPrimary
import com.dormerex.NewTuner.ui.theme.TextSecondary

// Settings page colours, read from the current palette and accent so they follow light/dark and the accent pick.
val BrandBackground: Color @Composable get() = PageBg
val BrandCell: Color @Composable get() = CardBg
val BrandDivider: Color @Composable get() = DividerColor
val BrandPrimary: Color @Composable get() = AccentColor
val BrandTextPrimary: Color @Composable get() = TextPrimary
val BrandTextMuted: Color @Composable get() = TextSecondary
