/*
 * Handles the last step of password recovery. It checks three things in order: that a code was
 * sent, that the account is confirmed to exist, and that the identifier parses as an email or a
 * phone number. It then runs the matching repository reset in a coroutine. Earlier steps must
 * already have put verificationId and emailExists into ui.
 */
package com.dormerex.NewTuner.ui.settings

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dormerex.NewTuner.logging.AppLog
import com.dormerex.NewTuner.ui.utils.ContactId
import com.dormerex.NewTuner.ui.utils.parseContactId
import kotlinx.coroutines.launch

class ForgotPasswordViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * ui is replaced through copy rather than changed in place, so Compose observers see each new
     * snapshot.
     */
    private var ui by mutableStateOf(ForgotPwdUiState())

    fun submitResetUnified(identifier: String, code: String, newPassword: String) {
        // If any guard fails, the method shows a toast, clears message, logs and returns without
        // launching the coroutine.
        val vid = ui.verificationId ?: run {
            toast("请先发送验证码")
            ui = ui.copy(message = null)
            AppLog.w("ForgotPwdVM") { "fp.a3/x1" }
            return
        }
        // Using != true blocks both null (not yet checked) and false.
        if (ui.emailExists != true) {
            // 账号未确认存在：禁止继续
            toast("该账号未注册，无法找回")
            ui = ui.copy(message = null)
            AppLog.w("ForgotPwdVM") { "fp.a3/x2" }
            return
        }
        val cid = parseContactId(identifier) ?: run {
            toast("请输入正确的邮箱或手机号")
            ui = ui.copy(message = null)
            AppLog.w("ForgotPwdVM") { "fp.a3/x3" }
            return
        }
        viewModelScope.launch {
            AppLog.d("ForgotPwdVM") { "fp.a3/x5" }
            AppLog.w("ForgotPwdVM") { "fp.a3/x6" }
            AppLog.w("ForgotPwdVM") { "fp.a3/x7" }
            // The raw identifier string, not cid, is passed to the repository.
            when (cid) {
                is ContactId.Email -> {
                    // ① 换真实邮箱时，走“原子重置并更新邮箱”
                    val err = AccountRepo.resetPasswordAndUpdateEmail(
                        identifierEmail = identifier,
                        verificationId = vid,
                        smsCode = code,
                        newPassword = newPassword
                    )
                    // Any non-null err is shown as a code/email mismatch, whatever it holds.
                    toast(
                        if (err == null) "密码已重置，邮箱已更新为 $identifier"
                        else "收到的验证码与目标邮箱不匹配"
                    )
                }
                is ContactId.Phone -> {
                    // ② 手机号只改密码；UI 处提醒需同日用回旧邮箱登录
                    val err = AccountRepo.resetPasswordKeepPhoneOnly(
                        identifierPhone = identifier,
                        verificationId = vid,
                        smsCode = code,
                        newPassword = newPassword
                    )
                    toast(
                        if (err == null) "密码已重置。请在当天使用旧邮箱登录以完成账号更新"
                        else "收到的验证码与目标手机号不匹配"
                    )
                }
            }
            AppLog.w("ForgotPwdVM") { "fp.a3/x8" }
            // This runs after either branch, whether it succeeded or failed.
            ui = ui.copy(sending=false, cooldownSec=0)
        }
    }

}
