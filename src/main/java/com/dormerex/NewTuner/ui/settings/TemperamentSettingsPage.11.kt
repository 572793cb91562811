/*
 * Two private composables for the settings screen: a full-width card that clips, fills and
 * horizontally pads a column of caller content, and a single-line decimal input drawn inside a
 * bordered box. The input derives its background, border, text, placeholder and cursor colours
 * from the enabled, read-only, error and focus flags in a fixed priority order. Focus is kept in
 * local remembered state, updated by the text field and read back for the border and placeholder.
 * Edits reach the caller only through a guard, and the placeholder is overlaid in the same box
 * rather than passed to the text field.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dormerex.NewTuner.ui.theme.LocalAppPalette
import com.dormerex.NewTuner.ui.theme.accentColor
import com.dormerex.NewTuner.ui.theme.cardBg
import com.dormerex.NewTuner.ui.theme.danger
import com.dormerex.NewTuner.ui.theme.dividerColor
import com.dormerex.NewTuner.ui.theme.textPrimary
import com.dormerex.NewTuner.ui.theme.textSecondary
import kotlin.text.isBlank

// A clipped block card on the card background that lays its content out in a column,
// and a compact numeric input field that changes its colours with its enabled and error state.
@Composable
private fun BlockCardBg(content: @Composable ColumnScope.() -> Unit) {
    // The background is applied before the padding, so the card colour fills the whole width while
    // content is inset 10dp on each side only; there is no vertical padding.
    val shape = MaterialTheme.shapes.medium
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(shape)
                .background(cardBg)
                .padding(horizontal = 10.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Content runs with a ColumnScope receiver, so callers can use column-only modifiers on
        // their children.
        content()
    }
}

@Composable
private fun CompactNumberField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    isError: Boolean,
    modifier: Modifier,
    enabled: Boolean = true,
    readOnly: Boolean = false,
    imeAction: ImeAction = ImeAction.Default,
    onImeDone: (() -> Unit)? = null,
) {
    val palette = LocalAppPalette.current
    val shape = MaterialTheme.shapes.small
    val baseTextStyle = MaterialTheme.typography.bodyLarge.copy(textAlign = TextAlign.Center)
    // Focus is remembered per call site and set only by onFocusChanged below; it feeds the border
    // colour and width and hides the placeholder.
    var isFocused by remember { mutableStateOf(false) }

    // Disabled or read-only outranks error: a read-only field with isError true still gets
    // inputDisabledBg, not the tinted danger colour.
    val backgroundColor =
        when {
            !enabled || readOnly -> palette.inputDisabledBg
            isError -> danger.copy(alpha = 0.1f)
            else -> palette.inputBg
        }
    val borderColor =
        when {
            // Order is disabled, error, focus, default, so a focused field in error keeps the
            // danger border rather than the accent.
            !enabled || readOnly -> dividerColor
            isError -> danger
            isFocused -> accentColor
            else -> dividerColor.copy(alpha = 0.6f)
        }
    val textColor =
        when {
            !enabled || readOnly -> textSecondary
            else -> textPrimary
        }
    val placeholderColor =
        when {
            !enabled || readOnly -> textSecondary.copy(alpha = 0.6f)
            isError -> danger.copy(alpha = 0.85f)
            else -> textSecondary
        }
    // Width does not check enabled, so the thicker 1.5dp border appears for any error or focus,
    // while the colour above may still be the disabled one.
    val borderWidth = if (isError || isFocused) 1.5.dp else 1.dp
    val textStyle = baseTextStyle.copy(color = textColor)
    val cursorBrush = SolidColor(if (!enabled || readOnly) textColor else accentColor)
    // The decimal keyboard type only selects the soft keyboard; nothing here filters characters,
    // so callers receive raw text to validate.
    val keyboardOptions =
        KeyboardOptions(
            keyboardType = KeyboardType.Decimal,
            imeAction = imeAction,
        )
    // Without a handler the done action falls back to moving focus to the next field.
    val keyboardActions =
        KeyboardActions(
            onDone =
                remember<KeyboardActionScope.() -> Unit>(onImeDone) {
                    {
                        // A present handler returns Unit, which is non-null, so the elvis branch
                        // runs only when onImeDone is null; remembering on onImeDone rebuilds the
                        // lambda when the handler changes.
                        onImeDone?.invoke() ?: defaultKeyboardAction(ImeAction.Next)
                    }
                },
        )
    // Keyed on both flags so the lambda never tests stale values; edits arriving while disabled or
    // read-only are dropped.
    val guardedOnValueChange =
        remember(onValueChange, enabled, readOnly) {
            { nextValue: String ->
                if (enabled && !readOnly) {
                    onValueChange(nextValue)
                }
            }
        }

    // The caller's modifier comes first, so its size decides the box, and the clip, fill and
    // border then follow the same small shape.
    Box(
        modifier =
            modifier
                .clip(shape)
                .background(backgroundColor)
                .border(borderWidth, borderColor, shape),
        contentAlignment = Alignment.Center,
    ) {
        BasicTextField(
            value = value,
            onValueChange = guardedOnValueChange,
            modifier =
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 6.dp)
                    .onFocusChanged { isFocused = it.isFocused },
            enabled = enabled,
            readOnly = readOnly,
            textStyle = textStyle,
            keyboardOptions = keyboardOptions,
            keyboardActions = keyboardActions,
            singleLine = true,
            cursorBrush = cursorBrush,
        )
        // isBlank is true for empty or whitespace-only text, so a value of two spaces still shows
        // the placeholder once focus leaves; it is centred over the field by the box.
        if (value.isBlank() && !isFocused) {
            Text(
                text = placeholder,
                color = placeholderColor,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}
