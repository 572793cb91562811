/*
 * An input for an email or phone number that wraps TightUnderlineTextField, turns the text into a
 * ContactId with parseContactId and shows a status icon at the end. The text is parsed when the
 * field loses focus and, while showState is true, on every change of value, and each result goes
 * to onRecognized. Typing clears the stored result, so format errors and icons follow the latest
 * parse. validated and isActive come from the caller and only affect what is shown once the text
 * has been parsed.
 */
package com.dormerex.NewTuner.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.dormerex.NewTuner.ui.utils.ContactId
import com.dormerex.NewTuner.ui.utils.parseContactId
import kotlin.text.isBlank

@Composable
fun EmailOrPhoneField(
    value: String,
    onValueChange: (String) -> Unit,
    color: Color,
    modifier: Modifier = Modifier,
    onRecognized: (ContactId?) -> Unit = {},
    leadingIcon: @Composable (() -> Unit)? = null,
    isActive: Boolean = false,
    validated: Boolean? = null,
    showState: Boolean = false,
    required: Boolean = true,
    showWhileFocused: Boolean = false,
) {
    // Null here means either not parsed since the last edit or parsed with no match, and the
    // checks below treat both cases alike.
    var recognized by remember { mutableStateOf<ContactId?>(null) }
    var focused by remember { mutableStateOf(false) }

    // Because value is a key, this reruns after every edit while showState is on and restores the
    // result that onValueChange just cleared.
    LaunchedEffect(value, showState) {
        if (showState) {
            recognized = parseContactId(value)
            onRecognized(recognized)
        }
    }

    // Show errors when showState is set AND (not focused OR showWhileFocused)
    val showErrors = showState && (!focused || showWhileFocused)
    // required only affects blank text, and blank text never counts as a format error.
    val errRequired = showErrors && required && value.isBlank()
    // Non-blank text whose latest parse gave null is flagged, for example after blur when
    // parseContactId finds no match.
    val errFormat = showErrors && value.isNotBlank() && recognized == null
    // A null validated means no answer yet and raises no error, so only an explicit false marks
    // the contact as unregistered.
    val errUnregistered = showErrors && recognized != null && validated == false
    val isError = errRequired || errFormat || errUnregistered

    val fieldModifier = modifier
        .onFocusChanged { state ->
            focused = state.isFocused
            // Parsing on blur reports the result even when showState is off and no errors are
            // shown.
            if (!state.isFocused) {
                recognized = parseContactId(value)
                onRecognized(recognized)
            }
        }

    TightUnderlineTextField(
        value = value,
        onValueChange = {
            onValueChange(it)
            recognized = null
        },
        color = color,
        modifier = fieldModifier,
        placeholder = "邮箱或手机号",
        leadingIcon = {
            leadingIcon?.invoke()
                ?: Icon(Icons.Filled.Contacts, null)
        },
        trailingIcon = {
            when {
                // Order decides the icon: errors first, then the spinner, then the validated
                // result; a parsed value with validated null and isActive off shows nothing.
                !showErrors -> Unit
                errRequired -> Icon(Icons.Filled.Close, null, tint = Color(0xFFD32F2F))
                errFormat -> Icon(Icons.Filled.Close, null, tint = Color(0xFFD32F2F))
                recognized != null && isActive -> CircularProgressIndicator(
                    modifier = Modifier.size(16.dp),
                    strokeWidth = 2.dp
                )
                recognized != null && validated == true -> Icon(
                    Icons.Filled.CheckCircle,
                    null,
                    tint = color
                )
                recognized != null && validated == false -> Icon(
                    Icons.Filled.Close,
                    null,
                    tint = Color(0xFFD32F2F)
                )
            }
        },
        isError = isError,
    )
}
