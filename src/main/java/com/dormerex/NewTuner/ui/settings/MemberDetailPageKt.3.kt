/*
 * Builds the email-change controls of a member detail screen: a format-gated background email
 * check, status icons, a row that sends a code, and a confirm button that validates and submits.
 * All state lives in MutableState holders owned by the caller and passed down, so the composables
 * only read them and the click handlers write them. Each handler sets its busy flag and clears the
 * matching error before launching its suspend call in the given scope, passing the same holders to
 * that call.
 */
package com.dormerex.NewTuner.ui.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dormerex.NewTuner.ui.theme.dividerColor
import com.dormerex.NewTuner.ui.theme.textSecondary
import com.dormerex.NewTuner.ui.utils.noRippleClick
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Starts the background check of a well-formed email, or clears the last result otherwise.
private fun checkEmailIfValid(
    isValid: Boolean,
    scope: CoroutineScope,
    email: MutableState<String>,
    checking: MutableState<Boolean>,
    emailMsg: MutableState<String?>,
    verify: MutableState<Boolean?>,
    context: Context,
) {
    // The trimmed text decides emptiness and is what gets checked, so a whitespace-only entry
    // takes the else branch.
    val e = emailText(email).trim()
    if (e.isNotEmpty() && isValid) {
        // The flag is raised before the launch, so StatusIcon can show its spinner as soon as it
        // recomposes, while the check is still running.
        setCheckingEmail(checking, true)
        setEmailError(emailMsg, null)
        scope.launch {
            checkEmail(e, verify, emailMsg, context, checking)
        }
    } else {
        // A null result makes both status icons draw nothing, so a stale tick or cross from an
        // earlier email is not left on screen.
        setEmailCheckResult(verify, null)
    }
}

/**
 * Branch order sets priority: a bad format on non-blank text beats a running check, which beats
 * any result. For "abc" with z false, the red outline shows even while checking is true. Blank
 * text skips the first branch.
 */
private object StatusIcon
{
    @Composable
    operator fun invoke(z: Boolean, color: Color, email: MutableState<String>, checking: MutableState<Boolean>, verify: MutableState<Boolean?>)
    {
        val emailBlank = emailText(email).isBlank()
        if (!emailBlank && !z) Icon(
            Icons.Filled.ErrorOutline, null, Modifier, Color(0xFFD32F2F))
        else if (isCheckingEmail(checking)) CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
        else if (emailCheckResult(verify) == true) Icon(
            Icons.Filled.CheckCircle, null, Modifier, color)
        else if (emailCheckResult(verify) == false) Icon(
            Icons.Filled.Close, null, Modifier, Color(0xFFD32F2F))
    }
}

/**
 * Draws a tinted tick for true and a red cross for false, using the value read through
 * verifyResult.
 */
private object VerifyStatusIcon {
    @Composable
    operator fun invoke(color: Color, verify: MutableState<Boolean?>) {
        when (verifyResult(verify)) {
            true -> Icon(
                Icons.Filled.CheckCircle,
                contentDescription = null,
                tint = color,
                modifier = Modifier
            )
            false -> Icon(
                Icons.Filled.Close,
                contentDescription = null,
                tint = Color(0xFFD32F2F),
                modifier = Modifier
            )
            // Null leaves the slot empty rather than drawing a placeholder.
            null -> { }
        }
    }
}

/**
 * Draws a 1dp by 18dp divider, then the action text. isVerified controls both its color and
 * whether a tap does anything.
 */
private object EmailRow
{
    @Composable
    operator fun invoke(
        isVerified: Boolean,
        emailGreen: Color,
        scope: CoroutineScope,
        viewModel: MemberDetailViewModel,
        context: Context,
        sendState: MutableState<*>,
        actionText: String,
        email: MutableState<String>,
        sending: MutableState<Boolean>,
        codeMsg: MutableState<String?>,
        sendResult: MutableState<*>,
    ) {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(Modifier.height(18.dp).width(1.dp).background(dividerColor))
            Spacer(Modifier.width(8.dp))
            // Accent color while the action is available, secondary text color otherwise
            val color = if (isVerified) emailGreen else textSecondary
            // The click lambda is rebuilt only when one of the five keys changes. The email,
            // sending, codeMsg and sendResult holders are the ones captured when it was last
            // built.
            Text(
                text = actionText,
                modifier = Modifier.noRippleClick(remember(isVerified, scope, viewModel, context, sendState)
                { { onVerifyClick(isVerified, scope, email, sending, codeMsg, viewModel, context, sendResult, sendState) } }),
                color = color,
                style = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Medium)
            )
        }
        }
}

/**
 * Does nothing unless isVerified is true. Otherwise it raises sending and clears the code error,
 * then runs sendCode with the trimmed email in the coroutine.
 */
private fun onVerifyClick(
    isVerified: Boolean,
    scope: CoroutineScope,
    email: MutableState<String>,
    sending: MutableState<Boolean>,
    codeMsg: MutableState<String?>,
    viewModel: MemberDetailViewModel,
    context: Context,
    sendResult: MutableState<*>,
    sendState: MutableState<*>,
) {
    if (!isVerified) return
    val emailToSend = emailText(email).trim()
    setSending(sending, true)
    setCodeError(codeMsg, null)
    scope.launch {
        sendCode(viewModel, emailToSend, context, scope, sending, sendResult, sendState)
    }
}

private object ConfirmButton
{
    @Composable
    operator fun invoke(
        context: Context,
        scope: CoroutineScope,
        viewModel: MemberDetailViewModel,
        submitting: MutableState<Boolean>,
        email: MutableState<String>,
        emailMsg: MutableState<String?>,
        code: MutableState<String>,
        codeMsg: MutableState<String?>,
        verify: MutableState<Boolean?>,
    ) {
        // TextButton ignores taps while disabled, so no second submission can start while one is
        // in flight.
        val canConfirm = !isSubmitting(submitting)
        val e = email
        val em = emailMsg
        val c = code
        val cm = codeMsg
        val sub = submitting
        val vm = viewModel
        val v = verify
        // The lambda is keyed only on context, scope and viewModel. The state holders come from
        // the local aliases at that time.
        TextButton(
            onClick = remember(context, scope, viewModel) { { onConfirmClick(context, scope, e, em, c, cm, sub, vm, v) } },
            enabled = canConfirm,
            content =
                {
                    if (isSubmitting(submitting)) {
                        // The spinner sits before the label only while submitting is true.
                        CircularProgressIndicator(Modifier.size(18.dp))
                        Spacer(Modifier.width(8.dp))
                    }
                    Text("确认更换")
                },
        )
    }
}

/**
 * Checks run in order: empty email, then format, then empty code. The first failure stores its
 * message, shows it as a toast and returns without touching submitting. The format test only needs
 * an '@' and a '.' anywhere, so "a.b@c" passes and "user@host" fails.
 */
private fun onConfirmClick(
    context: Context,
    scope: CoroutineScope,
    email: MutableState<String>,
    emailMsg: MutableState<String?>,
    code: MutableState<String>,
    codeMsg: MutableState<String?>,
    submitting: MutableState<Boolean>,
    viewModel: MemberDetailViewModel,
    verify: MutableState<Boolean?>,
) {
    val emailToSend = emailText(email).trim()
    if (emailToSend.isEmpty()) {
        setEmailError(emailMsg, "邮箱不能为空")
        // The !! relies on emailError returning the message stored just before it.
        Toast.makeText(
            context,
            emailError(emailMsg)!!,
            Toast.LENGTH_SHORT
        ).show()
        return
    }
    if (!emailToSend.contains("@") || !emailToSend.contains(".")) {
        setEmailError(emailMsg, "邮箱格式不正确")
        Toast.makeText(
            context,
            emailError(emailMsg)!!,
            Toast.LENGTH_SHORT
        ).show()
        return
    }

    val codeToVerify = codeText(code).trim()
    if (codeToVerify.isEmpty()) {
        setCodeError(codeMsg, "请输入验证码")
        Toast.makeText(
            context, codeError(codeMsg)!!, Toast.LENGTH_SHORT
        ).show()
        return
    }

    // Old errors are cleared only after every check passes, so a failing tap keeps its new
    // message.
    setSubmitting(submitting, true)
    setEmailError(emailMsg, null)
    setCodeError(codeMsg, null)
    scope.launch {
        // verify is passed along so the submission can update the shown check result.
        submitChange(viewModel, codeToVerify, context, submitting, verify, codeMsg)
    }
}
