/*
 * Renders a scrollable form for a new phone number, an image captcha and an SMS code, and keeps no
 * state of its own. Every value and flag comes in as a parameter, and every edit goes back out
 * through a callback to the caller. Editing a field resets the flags that depend on it. The SMS
 * trailing slot gets an enable flag and a label computed from those flags, so sending is offered
 * only once the phone, its check and the captcha have all passed.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Security
import androidx.compose.material.icons.filled.Sms
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dormerex.NewTuner.ui.components.CaptchaImage
import com.dormerex.NewTuner.ui.components.TightUnderlineTextField
import com.dormerex.NewTuner.ui.theme.textSecondary
import java.util.Locale

// Phone number, captcha and SMS code inputs of the member detail page. The trailing contents
// and the phone action are supplied by the caller, which holds the scope, context and view model.
@Composable
private fun phoneAndCaptchaFields(
    phone: String,
    onPhoneChange: (String) -> Unit,
    captchaText: String,
    onCaptchaTextChange: (String) -> Unit,
    captchaCode: String,
    onCaptchaCodeChange: (String) -> Unit,
    smsCode: String,
    onSmsCodeChange: (String) -> Unit,
    phoneError: String?,
    onPhoneErrorChange: (String?) -> Unit,
    smsCodeError: String?,
    onSmsCodeErrorChange: (String?) -> Unit,
    sending: Boolean,
    countdown: Int,
    phoneChecked: Boolean?,
    onPhoneCheckedChange: (Boolean?) -> Unit,
    captchaVerified: Boolean?,
    onCaptchaVerifiedChange: (Boolean?) -> Unit,
    color: Color,
    phoneTrailingIcon: @Composable (isPhoneValid: Boolean) -> Unit,
    onPhoneAction: (isPhoneValid: Boolean) -> Unit,
    captchaTrailingIcon: @Composable () -> Unit,
    smsTrailingIcon: @Composable (canSend: Boolean, sendButtonText: String) -> Unit
) {
    // Recomputed only when phone changes. Only digits and '+' are counted, so "+86 138-0000-0000"
    // keeps "+8613800000000", which is 14 characters and passes the 8..18 range.
    val isPhoneValid = remember(phone) {
        val digits = phone.trim().filter { it.isDigit() || it == '+' }
        digits.length in 8..18
    }
    // Sending takes priority over the countdown. A countdown of 30 shows "30s", and the default
    // label appears only when neither is active.
    val sendButtonText = when {
        sending -> "发送中"
        countdown > 0 -> "${countdown}s"
        else -> "发送验证码"
    }
    // phoneChecked and captchaVerified are tri-state, and null (not yet checked) blocks sending
    // just as false does. A running countdown or an in-flight send also blocks it.
    val isSubmitEnabled = isPhoneValid && phoneChecked == true && captchaVerified == true && !sending && countdown == 0

    Column(
        modifier = Modifier
            .heightIn(max = 480.dp)
            .verticalScroll(rememberScrollState())
    ) {
        Text(
            text = "新手机号",
            color = textSecondary,
            fontSize = 12.sp
        )
        Spacer(Modifier.height(6.dp))
        // Any phone edit clears both the error and the checked flag, so an earlier check result
        // never carries over to a changed number. Because && binds tighter than ||, a blank
        // invalid number is not flagged as an error, while a failed check or an error message
        // always is. The leading icon hands the current validity to the caller's action.
        TightUnderlineTextField(
            value = phone,
            onValueChange = { 
                onPhoneChange(it)
                onPhoneErrorChange(null)
                onPhoneCheckedChange(null)
            },
            color = color,
            placeholder = "请输入新的手机号",
            leadingIcon = { 
                Icon(Icons.Filled.PhoneAndroid, null, tint = textSecondary) 
            },
            trailingIcon = { phoneTrailingIcon(isPhoneValid) },
            onLeadingIconClick = { onPhoneAction(isPhoneValid) },
            isError = !isPhoneValid && phone.isNotBlank() || phoneChecked == false || phoneError != null,
            keyboardOptions = KeyboardOptions(autoCorrect = false, keyboardType = KeyboardType.Phone, imeAction = ImeAction.Next)
        )

        Spacer(Modifier.height(12.dp))
        Text(
            text = "验证码",
            color = textSecondary,
            fontSize = 12.sp
        )
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Input is uppercased with Locale.ROOT so the result does not depend on the device
            // language. Each edit resets verification to unchecked.
            TightUnderlineTextField(
                value = captchaText,
                color = color,
                onValueChange = { c -> 
                    val upp = c.uppercase(Locale.ROOT)
                    onCaptchaTextChange(upp)
                    onCaptchaVerifiedChange(null)
                },
                placeholder = "输入图形验证码",
                leadingIcon = {
                    Icon(Icons.Filled.Security, null, tint = textSecondary)
                },
                trailingIcon = { captchaTrailingIcon() },
                modifier = Modifier
                    .weight(1f)
                    .onFocusChanged { 
                        // The captcha is judged only when the field loses focus. The typed text is
                        // trimmed and compared case-insensitively with the generated code, and the
                        // result is stored as true or false.
                        if (!it.isFocused) {
                            val matches = captchaText.trim().equals(captchaCode, ignoreCase = true)
                            onCaptchaVerifiedChange(matches)
                        }
                    },
                isError = captchaVerified == false,
                keyboardOptions = KeyboardOptions(autoCorrect = false, keyboardType = KeyboardType.Ascii, imeAction = ImeAction.Next)
            )
            Spacer(Modifier.width(10.dp))
            // Each newly generated image stores its code, clears verification and empties the
            // typed text. This prevents an answer typed for the previous image from being matched
            // against the new code.
            CaptchaImage(
                modifier = Modifier
                    .size(96.dp, 40.dp)
                    .clip(MaterialTheme.shapes.small),
                digits = 4,
                onGenerated = { code -> 
                    onCaptchaCodeChange(code)
                    onCaptchaVerifiedChange(null)
                    onCaptchaTextChange("")
                }
            )
        }

        Spacer(Modifier.height(12.dp))
        // The SMS code is trimmed on every edit, so surrounding spaces never reach the stored
        // value. Any edit also clears the SMS error.
        TightUnderlineTextField(
            value = smsCode,
            onValueChange = { c -> onSmsCodeChange(c.trim()); onSmsCodeErrorChange(null) },
            color = color,
            placeholder = "输入短信验证码",
            leadingIcon = { Icon(Icons.Filled.Sms, null, tint = textSecondary) },
            trailingIcon = { smsTrailingIcon(isSubmitEnabled, sendButtonText) },
            isError = smsCodeError != null,
            keyboardOptions = KeyboardOptions(autoCorrect = false, keyboardType = KeyboardType.Number, imeAction = ImeAction.Done)
        )
        
        Spacer(Modifier.height(6.dp))
        // The note describes the update rule, but this composable performs no update itself.
        // Sending and verifying are left to the caller through the trailing slots.
        Text(
            text = "先发送验证码并验证通过后，才会更新为新的手机号。",
            color = textSecondary,
            fontSize = 12.sp
        )
    }
}
