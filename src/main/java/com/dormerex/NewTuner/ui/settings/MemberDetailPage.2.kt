/*
 * Composable parts of a form on the member detail page for changing the phone number: an
 * occupancy-check trigger, two status icons, a send-code button and a confirm button. They do not
 * hold state of their own and share the caller's MutableState objects. These cover the phone text,
 * a checking flag, a check result, error messages, and sending and submitting flags. The check
 * result is null when there is no result, true when the number is free and false when it is taken.
 * Each action sets its busy flag and clears the matching error before it launches
 * memberDetailPageCheck3, memberDetailPageSend6 or memberDetailPageSubmit8 in the given scope,
 * handing them the same states.
 */
package com.dormerex.NewTuner.ui.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dormerex.NewTuner.ui.theme.Danger
import com.dormerex.NewTuner.ui.theme.DividerColor
import com.dormerex.NewTuner.ui.theme.TextSecondary
import com.dormerex.NewTuner.ui.utils.noRippleClick
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 手机号非空且合法时发起占用检测，否则清空检测结果。 */
private fun MemberDetailPage_Ml5Hal8_lambda_30_103_0_1_2_0(
    phoneValid: Boolean,
    scope: CoroutineScope,
    phoneState: MutableState<String>,
    checkingState: MutableState<Boolean>,
    phoneErrorState: MutableState<String?>,
    context: Context,
    checkResultState: MutableState<Boolean?>
) {
    // The trimmed text is used, so input of only spaces counts as empty and no spaces reach the
    // check.
    val phone = MemberDetailPage_Ml5Hal8_lambda_30_38(phoneState).trim()
    // An empty or invalid number resets the result to null, so no tick or cross from an earlier
    // number stays on screen.
    if (phone.isNotEmpty() && phoneValid) {
        // The checking flag is set and the error cleared before launching, so the spinner appears
        // on the next recomposition without waiting for the coroutine.
        MemberDetailPage_Ml5Hal8_lambda_30_45(checkingState, true)
        MemberDetailPage_Ml5Hal8_lambda_30_42(phoneErrorState, null)
        scope.launch {
            // The phone value is captured here, so edits made while the check runs do not change
            // which number is checked.
            memberDetailPageCheck3(phone, context, checkResultState, phoneErrorState, checkingState)
        }
    } else {
        MemberDetailPage_Ml5Hal8_lambda_30_48(checkResultState, null)
    }
}

/**
 * 检测状态图标：非空但规则不通过 → Danger 色 ErrorOutline；检查中 → 小转圈；返回 true → [color] 色 CheckCircle；
 * 返回 false → Danger 色 Close。
 */
@Composable
private fun MemberDetailPage_Ml5Hal8_lambda_30_103_0_1_1(
    phoneValid: Boolean,
    color: Color,
    phoneState: MutableState<String>,
    checkingState: MutableState<Boolean>,
    checkResultState: MutableState<Boolean?>
) {
    val phone = MemberDetailPage_Ml5Hal8_lambda_30_38(phoneState)
    // The rule failure is tested first and hides any spinner or result; for example, an invalid
    // "123" shows ErrorOutline even when the stored result is true.
    if (phone.isNotBlank() && !phoneValid) {
        Icon(Icons.Filled.ErrorOutline, contentDescription = null, tint = Danger)
    } else if (MemberDetailPage_Ml5Hal8_lambda_30_44(checkingState)) {
        CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
    } else if (MemberDetailPage_Ml5Hal8_lambda_30_47(checkResultState) == true) {
        Icon(Icons.Filled.CheckCircle, contentDescription = null, tint = color)
    } else if (MemberDetailPage_Ml5Hal8_lambda_30_47(checkResultState) == false) {
        Icon(Icons.Filled.Close, contentDescription = null, tint = Danger)
    }
}

/** 结果图标：null 不显示；true → [color] 色 CheckCircle；false → Danger 色 Close。 */
@Composable
private fun MemberDetailPage_Ml5Hal8_lambda_30_103_0_1_3_2(
    color: Color,
    resultState: MutableState<Boolean?>
) {
    // The when covers all three values of Boolean?, so no else branch is needed.
    when (MemberDetailPage_Ml5Hal8_lambda_30_71(resultState)) {
        true -> {
            Icon(Icons.Filled.CheckCircle, contentDescription = null, tint = color)
        }
        false -> {
            Icon(Icons.Filled.Close, contentDescription = null, tint = Danger)
        }
        null -> Unit
    }
}

/**
 * 发送验证码的文字按钮，左侧有竖分隔线。[enabled] 为 false 时文字为次要色且点击无效。
 * 点击走 [memberDetailPageSend6]。
 */
@Composable
private fun MemberDetailPage_Ml5Hal8_lambda_30_103_0_1_5(
    enabled: Boolean,
    color: Color,
    scope: CoroutineScope,
    model: MemberDetailViewModel,
    context: Context,
    sendState: MutableState<String>,
    label: String,
    sendingCodeState: MutableState<Boolean>,
    codeErrorState: MutableState<String?>,
    phoneState: MutableState<String>,
    sendResultState: MutableState<String?>
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(
            modifier = Modifier
                .height(18.dp)
                .width(1.dp)
                .background(DividerColor)
        )
        Spacer(modifier = Modifier.width(8.dp))
        // The label is greyed out when disabled, but the click handler below still runs and
        // returns at once.
        val textColor = if (enabled) color else TextSecondary
        Text(
            text = label,
            modifier = Modifier.noRippleClick {
                if (!enabled) return@noRippleClick
                // The sending flag is set and the code error cleared before the coroutine starts.
                MemberDetailPage_Ml5Hal8_lambda_30_57(sendingCodeState, true)
                MemberDetailPage_Ml5Hal8_lambda_30_54(codeErrorState, null)
                // The number is read and trimmed when the click happens, not when the button was
                // composed.
                val phone = MemberDetailPage_Ml5Hal8_lambda_30_38(phoneState).trim()
                scope.launch {
                    // The scope is passed on as well as used here, so memberDetailPageSend6 can
                    // launch further work in it.
                    memberDetailPageSend6(model, phone, context, scope, sendingCodeState, sendResultState, sendState)
                }
            },
            color = textColor,
            style = TextStyle(fontSize = 12.sp, fontWeight = FontWeight.Medium),
        )
    }
}

/**
 * “确认更换”按钮：依次校验手机号、占用检测结果与验证码后提交；提交中显示转圈并禁用。
 */
@Composable
private fun MemberDetailPage_Ml5Hal8_lambda_30_101(
    context: Context,
    scope: CoroutineScope,
    model: MemberDetailViewModel,
    submittingState: MutableState<Boolean>,
    phoneState: MutableState<String>,
    phoneErrorState: MutableState<String?>,
    checkResultState: MutableState<Boolean?>,
    codeState: MutableState<String>,
    codeErrorState: MutableState<String?>,
    resultState: MutableState<String>
) {
    // The button is disabled while submitting, so a second tap cannot start a second submit.
    val enabled = !MemberDetailPage_Ml5Hal8_lambda_30_59(submittingState)
    TextButton(
        onClick = {
            val phone = MemberDetailPage_Ml5Hal8_lambda_30_38(phoneState).trim()
            if (phone.isEmpty()) {
                MemberDetailPage_Ml5Hal8_lambda_30_42(phoneErrorState, "手机号不能为空")
                // The !! cannot fail here because the error was set to a non-null text on the line
                // above.
                Toast.makeText(context, MemberDetailPage_Ml5Hal8_lambda_30_41(phoneErrorState)!!, Toast.LENGTH_SHORT).show()
                return@TextButton
            }
            if (MemberDetailPage_Ml5Hal8_lambda_30_47(checkResultState) == false) {
                MemberDetailPage_Ml5Hal8_lambda_30_42(phoneErrorState, "该手机号已被占用")
                Toast.makeText(context, MemberDetailPage_Ml5Hal8_lambda_30_41(phoneErrorState)!!, Toast.LENGTH_SHORT).show()
                return@TextButton
            }
            val code = MemberDetailPage_Ml5Hal8_lambda_30_50(codeState).trim()
            if (code.isEmpty()) {
                MemberDetailPage_Ml5Hal8_lambda_30_54(codeErrorState, "请输入验证码")
                Toast.makeText(context, MemberDetailPage_Ml5Hal8_lambda_30_53(codeErrorState)!!, Toast.LENGTH_SHORT).show()
                return@TextButton
            }
            MemberDetailPage_Ml5Hal8_lambda_30_60(submittingState, true)
            MemberDetailPage_Ml5Hal8_lambda_30_42(phoneErrorState, null)
            MemberDetailPage_Ml5Hal8_lambda_30_54(codeErrorState, null)
            scope.launch {
                // The trimmed code from this click is handed to the submit together with the
                // states it needs to report back.
                memberDetailPageSubmit8(model, code, context, submittingState, resultState, codeErrorState)
            }
        },
        enabled = enabled,
    ) {
        // While submitting, the spinner and a gap come before the label inside the same button.
        if (MemberDetailPage_Ml5Hal8_lambda_30_59(submittingState)) {
            CircularProgressIndicator(modifier = Modifier.size(18.dp))
            Spacer(modifier = Modifier.width(8.dp))
        }
        Text("确认更换")
    }
}
