/*
 * Draws one cell of the temperament grid: a note glyph in a fixed-height row, a 4.dp gap, then a
 * 40.dp-high value area. The value area is an editable CompactNumberField only when the cell is
 * editable and neither zero nor disabled. Otherwise it is a read-only box whose fill, border and
 * text depend on the same flags. Typed text goes straight to onValueChange, and the IME action and
 * onDone are handed to the field unchanged.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.isUnspecified
import androidx.compose.ui.unit.sp
import com.dormerex.NewTuner.ui.theme.dividerColor
import com.dormerex.NewTuner.ui.theme.localAppPalette
import com.dormerex.NewTuner.ui.theme.textSecondary

// Grid cell: a note symbol above either an editable number field or a read-only value box.
@Composable
private fun GridCell(
    noteText: String,
    isZero: Boolean,
    isDisabled: Boolean,
    value: String,
    isFocused: Boolean,
    fallback: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    imeAction: ImeAction = ImeAction.Default,
    onDone: (() -> Unit)? = null,
    editable: Boolean
) {
    val palette = localAppPalette.current
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        val noteFontFamily = rememberBravuraFontFamily()
        // Turning off font padding stops Android from adding extra space above and below the
        // glyph, so it fits inside the fixed-height row below.
        val baseNoteStyle = MaterialTheme.typography.bodyMedium.copy(
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontFamily = noteFontFamily,
            textAlign = TextAlign.Center,
            platformStyle = PlatformTextStyle(includeFontPadding = false)
        )
        // The note row is as tall as the style's line height in dp, 18.sp when the style has none
        val density = LocalDensity.current
        val noteLineHeight = baseNoteStyle.lineHeight
        // Sp converts to dp through the font scale, so a 20.sp line height gives 20dp at scale 1.0
        // and 30dp at scale 1.5.
        val noteLineHeightDp = with(density) { (if (noteLineHeight.isUnspecified) 18.sp else noteLineHeight).toDp() }
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(noteLineHeightDp),
            contentAlignment = Alignment.Center
        ) {
            BravuraNoteTextAccidentalRendered(noteText, baseNoteStyle, noteFontFamily)
        }
        Spacer(modifier = Modifier.height(4.dp))
        // A single failing condition selects the read-only box; for example, isZero true shows "0"
        // whatever value holds.
        if (!isZero && !isDisabled && editable) {
            // The field never shows an error state, and the fallback appears only as placeholder
            // text while the value is empty.
            CompactNumberField(
                value = value,
                onValueChange = onValueChange,
                placeholder = fallback,
                isError = false,
                modifier = Modifier.height(40.dp).fillMaxWidth(),
                imeAction = imeAction,
                onImeDone = onDone
            )
        } else {
            // Zero and disabled cells share the disabled fill and full divider border. A cell that
            // is only non-editable keeps the normal input fill with a border at 60% alpha.
            val bg = if (isZero || isDisabled) palette.inputDisabledBg else palette.inputBg
            val borderColor = if (isZero || isDisabled) dividerColor else dividerColor.copy(alpha = 0.6f)
            // For example, value "  12 " shows "12"; a blank value with fallback "5" shows "5"; if
            // both are blank, it shows "0".
            val displayText = when {
                isZero -> "0"
                value.trim().isNotEmpty() -> value.trim()
                fallback.isNotBlank() -> fallback
                else -> "0"
            }
            Box(
                modifier = Modifier
                    .height(40.dp)
                    .fillMaxWidth()
                    .clip(MaterialTheme.shapes.small)
                    .background(bg)
                    .border(BorderStroke(1.dp, borderColor), MaterialTheme.shapes.small),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    text = displayText,
                    color = textSecondary,
                    style = MaterialTheme.typography.bodyLarge
                )
            }
        }
    }
}
