/*
 * Every getter here just returns an uppercase colour or composition local, so a colour is changed
 * at its uppercase value and these aliases follow.
 */
package com.dormerex.NewTuner.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// 小写形式的主题取值名（各页面按此书写），与 Color.kt 中的同名大写取值一一对应。
val textPrimary: Color @Composable get() = TextPrimary
val textSecondary: Color @Composable get() = TextSecondary
val pageBg: Color @Composable get() = PageBg
val cardBg: Color @Composable get() = CardBg
val tunerPageBg: Color @Composable get() = TunerPageBg
val dividerColor: Color @Composable get() = DividerColor
val dialTickColor: Color @Composable get() = DialTickColor
val dialNoteColor: Color @Composable get() = DialNoteColor
val buttonInactiveBg: Color @Composable get() = ButtonInactiveBg
/** 选中/可操作按钮的底色：当前强调色。 */
val buttonActiveBg: Color @Composable get() = AccentColor
val buttonInactiveFg: Color @Composable get() = ButtonInactiveFg
val danger: Color @Composable get() = Danger
val inputBg: Color @Composable get() = InputBg
val startWindowBackground: Color @Composable get() = StartWindowBackground
/**
 * accentColor, buttonActiveBg and getAccentColor all return AccentColor, so they always change
 * together.
 */
val accentColor: Color @Composable get() = AccentColor
@JvmName("accentColorOf") @Composable fun getAccentColor(): Color = AccentColor
val localAccentColor get() = LocalAccentColor
val localAppPalette get() = LocalAppPalette
