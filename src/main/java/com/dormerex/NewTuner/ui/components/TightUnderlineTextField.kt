/*
 * Draws a compact text input: a padded row with optional leading content, the editable text with
 * an optional hint behind it, and optional trailing content, sitting above a 1dp line whose color
 * shows the field's state. The caller owns the text, passing it in as value and receiving edits
 * through onValueChange. Focus is tracked locally and drives both the line color and the
 * focus-lost callback.
 */
package com.dormerex.NewTuner.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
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
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dormerex.NewTuner.ui.theme.DividerColor
import com.dormerex.NewTuner.ui.theme.TextPrimary
import com.dormerex.NewTuner.ui.theme.TextSecondary

@Composable
fun TightUnderlineTextField(
    value: String,
    onValueChange: (String) -> Unit,
    color: Color,
    modifier: Modifier = Modifier,
    placeholder: String? = null,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    singleLine: Boolean = true,
    isError: Boolean = false,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    textStyle: TextStyle = MaterialTheme.typography.bodySmall.copy(fontSize = 14.sp, lineHeight = 16.sp),
    minHeight: Dp = 44.dp,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    onFocusLost: (() -> Unit)? = null,
) {
    // Local focus flag, written only from the text field's focus events and never exposed to the
    // caller.
    var focused by remember { mutableStateOf(false) }
    // Error takes priority over focus, so an errored field keeps the red line even while focused.
    // The caller's color shows only while focused, and the divider color otherwise.
    val underlineColor = when {
        isError -> Color(0xFFD32F2F)
        focused -> color
        else -> DividerColor
    }

    Column(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = minHeight),
    ) {
        // With fill = false the row may use up to the column height left after the underline but
        // is not stretched to fill it.
        Row(
            modifier = Modifier
                .weight(1f, fill = false)
                .fillMaxWidth()
                .padding(horizontal = 8.dp, vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The spacer sits between the icon and the text, so the gap exists only when an icon
            // is given.
            if (leadingIcon != null) {
                leadingIcon()
                Spacer(Modifier.width(6.dp))
            }
            // The weighted Box gives the text area all the width the icons leave over.
            Box(
                modifier = Modifier.weight(1f),
                contentAlignment = Alignment.CenterStart,
            ) {
                // The hint is drawn in the same Box beneath the field and only while the text is
                // empty, so it disappears with the first typed character.
                if (value.isEmpty() && placeholder != null) {
                    Text(
                        text = placeholder,
                        style = textStyle.copy(color = TextSecondary),
                    )
                }
                // The focus handler reads the old flag before overwriting it. This makes
                // onFocusLost fire only on a focused-to-unfocused change, not on the first
                // unfocused event.
                BasicTextField(
                    value = value,
                    onValueChange = onValueChange,
                    modifier = Modifier.onFocusChanged { f ->
                        if (focused && !f.isFocused && onFocusLost != null) onFocusLost()
                        focused = f.isFocused
                    },
                    textStyle = textStyle.copy(color = TextPrimary),
                    keyboardOptions = keyboardOptions,
                    keyboardActions = keyboardActions,
                    singleLine = singleLine,
                    visualTransformation = visualTransformation,
                    cursorBrush = SolidColor(color),
                )
            }
            // Mirrors the leading icon, with the spacer on the side facing the text.
            if (trailingIcon != null) {
                Spacer(Modifier.width(6.dp))
                trailingIcon()
            }
        }
        // 下划线
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(1.dp)
                .background(underlineColor),
        )
    }
}
