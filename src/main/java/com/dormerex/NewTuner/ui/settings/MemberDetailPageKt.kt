/*
 * Holds the member detail settings card plus helpers around it. There are small accessors that
 * read or write Compose MutableState flags, texts and counters, and a handler for the QQ
 * authorization activity result. All state lives in MutableState objects passed in by the caller,
 * so any write here recomposes the composables that read the same object. Each edit row's click
 * resets that dialog's draft, error and step state and then raises its open flag, so the dialog
 * opens clean. The QQ handler always clears its launcher flag and ends the model's bind mode
 * before it looks at the result, then shows a toast or starts the bind.
 */
package com.dormerex.NewTuner.ui.settings

import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.dormerex.NewTuner.ui.auth.qq.QqAuthResult
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each readX helper returns the current value of the given state and each writeX helper assigns
 * it, with nothing else done, so both are plain snapshot-state reads and writes.
 */
private fun readFlag11(state: MutableState<Boolean>): Boolean = state.value
fun writeFlag12(
    state: MutableState<Boolean>,
    flag: Boolean,
): Unit {
    state.value = flag
}
private fun readFlag14(state: MutableState<Boolean>): Boolean = state.value
fun writeFlag15(
    state: MutableState<Boolean>,
    flag: Boolean,
): Unit {
    state.value = flag
}
private fun readFlag17(state: MutableState<Boolean>): Boolean = state.value
fun writeFlag18(
    state: MutableState<Boolean>,
    flag: Boolean,
): Unit {
    state.value = flag
}
private fun readFlag20(state: MutableState<Boolean>): Boolean = state.value
fun writeFlag21(
    state: MutableState<Boolean>,
    flag: Boolean,
): Unit {
    state.value = flag
}
private fun readFlag23(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlag24(
    state: MutableState<Boolean>,
    flag: Boolean,
): Unit {
    state.value = flag
}
private fun readFlag26(state: MutableState<Boolean>): Boolean = state.value
fun writeFlag27(
    state: MutableState<Boolean>,
    flag: Boolean,
): Unit {
    state.value = flag
}

/**
 * Handles the activity result of a QQ authorization started for binding. For example, a
 * RESULT_CANCELED result only runs the two resets, while RESULT_OK with a blank token and a null
 * errorMessage shows the default toast. RESULT_OK with a non-blank token starts qqAuthBind on the
 * given scope.
 */
private fun onQqAuthResult(
    model: MemberDetailViewModel,
    context: Context,
    scope: CoroutineScope,
    showQqAuthLauncher: MutableState<Boolean>,
    result: ActivityResult,
): Unit {
    // Cleared before branching so the launcher flag is reset on every outcome, including
    // cancellation.
    writeFlag24(showQqAuthLauncher, false)
    // Called on every path, before the result code is checked, so the model leaves bind mode even
    // when the user backs out.
    model.endQqAuthForBind()
    // A non-OK result leaves silently, and the two resets above are its only effect.
    if (result.resultCode != Activity.RESULT_OK) {
        Unit
    } else {
        val authRes = QqAuthResult.fromIntent(result.data)
        // A null, empty or whitespace-only token counts as a failed authorization.
        if (authRes.accessToken.isNullOrBlank()) {
            // Falls back to the fixed message when the parsed result carries no errorMessage.
            Toast.makeText(context, authRes.errorMessage ?: "QQ 授权失败", Toast.LENGTH_SHORT).show()
        } else {
            // Binding runs in a coroutine launched on the caller's scope, so this handler returns
            // without waiting for it.
            scope.launch {
                qqAuthBind(
                    model = model,
                    authResult = authRes,
                    context = context,
                )
            }
        }
    }
}

/**
 * The 30_x accessors are each named after the dialog or input state they read or write.
 */
private fun readFlag30_2(expanded: MutableState<Boolean>): Boolean = expanded.value
fun writeFlag30_3(
    expanded: MutableState<Boolean>,
    flag: Boolean,
) {
    expanded.value = flag
}

private fun readText30_5(nicknameDraft: MutableState<String?>): String? = nicknameDraft.value
private fun readText30_8(nicknameDraft: MutableState<String?>): String? = nicknameDraft.value
private fun readFlag30_11(nickDialogOpen: MutableState<Boolean>): Boolean = nickDialogOpen.value
fun writeFlag30_12(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}
private fun readFlag30_14(phoneChangeOpen: MutableState<Boolean>): Boolean = phoneChangeOpen.value
fun writeFlag30_15(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}
private fun readText30_17(oldPhoneCode: MutableState<String?>): String? = oldPhoneCode.value
fun readText30_20(newPhoneCode: MutableState<String?>): String? = newPhoneCode.value
private fun readText30_23(oldPwd: MutableState<String?>): String? = oldPwd.value
private fun readText30_26(newPwd: MutableState<String?>): String? = newPwd.value
private fun readFlag30_29(verifyEmailDialogOpen: MutableState<Boolean>): Boolean = verifyEmailDialogOpen.value
fun writeFlag30_30(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}
private fun readFlag30_32(phoneBindOpen: MutableState<Boolean>): Boolean = phoneBindOpen.value
fun writeFlag30_33(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}
private fun readFlag30_35(showQqAuthLauncher: MutableState<Boolean>): Boolean = showQqAuthLauncher.value
fun writeFlag30_36(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}
private fun readText30_38(bindPhone: MutableState<String?>): String? = bindPhone.value
fun readText30_41(bindCode: MutableState<String?>): String? = bindCode.value
private fun readFlag30_44(emailBindOpen: MutableState<Boolean>): Boolean = emailBindOpen.value
fun writeFlag30_45(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}
private fun readOptFlag30_47(emailIsNew: MutableState<Boolean?>): Boolean? = emailIsNew.value
private fun readText30_50(emailAddr: MutableState<String?>): String? = emailAddr.value
private fun readText30_53(emailBindCode: MutableState<String?>): String? = emailBindCode.value
private fun readFlag30_56(emailSwitchOpen: MutableState<Boolean>): Boolean = emailSwitchOpen.value
fun writeFlag30_57(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}
private fun readFlag30_59(emailSwitchCodePhase: MutableState<Boolean>): Boolean = emailSwitchCodePhase.value
fun writeFlag30_60(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}
/**
 * Countdown values are plain Ints, and writeCount stores whatever it is given without any range
 * check.
 */
fun readCount30_62(emailResendCountdown: MutableState<Int>): Int = emailResendCountdown.value
fun writeCount30_63(state: MutableState<Int>, count: Int) {
    state.value = count
}
private fun readText30_65(emailCurrent: MutableState<String?>): String? = emailCurrent.value
private fun readText30_68(emailSwitchNew: MutableState<String?>): String? = emailSwitchNew.value
private fun readOptFlag30_71(emailSwitchIsNew: MutableState<Boolean?>): Boolean? = emailSwitchIsNew.value
fun readCount30_74(phoneResendCountdown: MutableState<Int>): Int = phoneResendCountdown.value
fun writeCount30_75(state: MutableState<Int>, count: Int) {
    state.value = count
}
private fun readText30_77(wechatAuthCode: MutableState<String?>): String? = wechatAuthCode.value
private fun readText30_80(qqAccessToken: MutableState<String?>): String? = qqAccessToken.value
private fun readOptFlag30_83(phoneIsNew: MutableState<Boolean?>): Boolean? = phoneIsNew.value
private fun readFlag30_86(retainOriginalConfirmed: MutableState<Boolean>): Boolean = retainOriginalConfirmed.value
fun writeFlag30_87(state: MutableState<Boolean>, flag: Boolean) {
    state.value = flag
}
private fun readOptFlag30_89(verifyEmailPendingIsNew: MutableState<Boolean?>): Boolean? = verifyEmailPendingIsNew.value
/**
 * Renders the nickname, phone, email and subscription rows with a ThinDivider between each pair.
 * The displayed values come from uiState.value, so the card recomposes when the UI state changes.
 * Each edit row's click prepares that dialog's state objects and sets its open flag.
 */
@Composable
private fun MemberDetailCardContent(
    nicknameDraft: MutableState<String?>,
    uiState: State<MemberUiState>,
    onRequestLogin: () -> Unit,
    primaryColor: Color,
    nicknameError: MutableState<String?>,
    nickDialogOpen: MutableState<Boolean>,
    phoneInput: MutableState<String?>,
    phoneInputError: MutableState<String?>,
    phoneCodeSent: MutableState<Boolean>,
    phoneIsNew: MutableState<Boolean?>,
    phonePassword: MutableState<String?>,
    phonePasswordCheck: MutableState<Boolean?>,
    phoneCode: MutableState<String?>,
    phoneCodeError: MutableState<String?>,
    phoneDialogOpen: MutableState<Boolean>,
    emailInput: MutableState<String?>,
    emailInputError: MutableState<String?>,
    emailCode: MutableState<String?>,
    emailCodeError: MutableState<String?>,
    emailCodeSent: MutableState<Boolean>,
    emailIsNew: MutableState<Boolean?>,
    emailPasswordCheck: MutableState<Boolean?>,
    emailPassword: MutableState<String?>,
    emailDialogOpen: MutableState<Boolean>,
    cardBlockScope: ColumnScope,
): Unit {
    // This click handler is remembered with nicknameDraft and uiState as keys, so a new lambda is
    // built only when those state objects change. It reads uiState.value when clicked, so it sees
    // the current nickname.
    ValueRow(
        {
            Icon(
                imageVector = Icons.Filled.Person,
                contentDescription = null,
                tint = primaryColor,
            )
        },
        "昵称",
        uiState.value.nickname,
        true,
        remember(nicknameDraft, uiState) {
            {
                // "-" is shown when no nickname is set, so the editor starts empty then
                nicknameDraft.value =
                    uiState.value.nickname.takeUnless { it == "-" } ?: ""
                // Clears any validation error left from an earlier edit so the reopened dialog
                // shows none.
                nicknameError.value = null
                nickDialogOpen.value = true
            }
        },
        true,
    )
    ThinDivider()
    // This handler is remembered without keys, so the lambda from the first composition is kept,
    // along with the state objects it captured then.
    ValueRow(
        {
            Icon(
                imageVector = Icons.Filled.Phone,
                contentDescription = null,
                tint = primaryColor,
            )
        },
        "手机号",
        uiState.value.phone,
        true,
        remember {
            {
                // Resets the whole phone flow before opening. The input and code are emptied, the
                // code-sent step goes back to false, and the new-account and password-check flags
                // return to null, so the dialog starts before any code is sent.
                phoneInput.value = ""
                phoneInputError.value = null
                phoneCodeSent.value = false
                phoneIsNew.value = null
                phonePassword.value = ""
                phonePasswordCheck.value = null
                phoneCode.value = ""
                phoneCodeError.value = null
                // Raised only after every phone field above has been reset.
                phoneDialogOpen.value = true
            }
        },
        true,
    )
    ThinDivider()
    ValueRow(
        {
            Icon(
                imageVector = Icons.Filled.Email,
                contentDescription = null,
                tint = primaryColor,
            )
        },
        "邮箱",
        uiState.value.email,
        true,
        remember {
            {
                // Mirrors the phone reset for the email flow: input, code, errors, sent step,
                // new-account flag, password check and password all go back to empty or unset.
                emailInput.value = ""
                emailInputError.value = null
                emailCode.value = ""
                emailCodeError.value = null
                emailCodeSent.value = false
                emailIsNew.value = null
                emailPasswordCheck.value = null
                emailPassword.value = ""
                // Raised only after every email field above has been reset.
                emailDialogOpen.value = true
            }
        },
        true,
    )
    ThinDivider()
    // Unlike the rows above, this row shows no value and has no dialog state of its own, and its
    // click is onRequestLogin passed straight through.
    NavRow(
        {
            Icon(
                imageVector = Icons.Filled.Verified,
                contentDescription = null,
                tint = primaryColor,
            )
        },
        "会员订阅",
        onRequestLogin,
        true,
    )
}
