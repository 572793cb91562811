/*
 * Runs the send-verification-code step of registration and publishes its progress through a
 * Compose state holding RegisterUiState. A request is sent only after three checks pass: the
 * captcha flag, parsing the identifier as an email or phone number, and a SendGuard rate check.
 * The member API is then called with the contact and the device ID. On success the verification id
 * and user flag are stored, and a separate coroutine counts the cooldown down once per second
 * until resending is allowed again. Failures show a toast and clear the sending flag, while
 * coroutine cancellation is rethrown rather than reported.
 */
package com.dormerex.NewTuner.ui.settings

import android.app.Application
import android.provider.Settings
import android.widget.Toast
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dormerex.NewTuner.data.remote.CloudBaseService
import com.dormerex.NewTuner.data.remote.SendCodeReq
import com.dormerex.NewTuner.data.remote.member.MemberApi
import com.dormerex.NewTuner.logging.AppLog
import com.dormerex.NewTuner.ui.utils.ContactId
import com.dormerex.NewTuner.ui.utils.SendGuard
import com.dormerex.NewTuner.ui.utils.parseContactId
import com.dormerex.NewTuner.ui.utils.toCloudbasePhoneNumber
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import retrofit2.HttpException

class RegisterViewModel(application: Application) : AndroidViewModel(application) {
    private val TAG = "RegVM"
    /**
     * The state is replaced as a whole through copy(), so Compose observers see every change, and
     * only this class can assign it.
     */
    var ui: MutableState<RegisterUiState> = mutableStateOf(RegisterUiState())
        private set

    private val backendApi: MemberApi = CloudBaseService.member

    /**
     * ANDROID_ID is read once here and sent with every verification request as the device
     * identifier.
     */
    private val deviceId: String =
        Settings.Secure.getString(application.contentResolver, Settings.Secure.ANDROID_ID)

    private fun toast(msg: String) = Toast.makeText(getApplication(), msg, Toast.LENGTH_SHORT).show()

    /** 统一发送验证码：控制“发送中 / 60s 冷却”，并将 identifier 路由到 email 或 phone_number */
    fun sendCodeUnified(
        identifier: String,
        captchaOk: Boolean,
        captchaToken: String?
    ) {
        // Each early return shows a toast and starts no request. Error is cleared because messages
        // are shown as toasts rather than in the state.
        if (!captchaOk) {
            toast("请先完成图形验证码")
            ui.value = ui.value.copy(error = null)
            AppLog.d(TAG) { "C1 g=1" }
            return
        }
        val parsed = parseContactId(identifier)
        if (parsed == null) {
            toast("请输入正确的邮箱或手机号")
            ui.value = ui.value.copy(error = null)
            AppLog.d(TAG) { "C1 g=2" }
            return
        }

        // 统一限流
        val (hit, msg) = SendGuard.canSend(when (parsed) {
            is ContactId.Email -> parsed.value
            is ContactId.Phone -> parsed.e164
        })
        // The guard is checked against the normalized contact, which is the email text or the
        // E.164 number, and it may supply its own message.
        if (!hit) {
            toast(msg ?: "操作太频繁，请稍后再试")
            ui.value = ui.value.copy(error = null)
            AppLog.i(TAG) { "C1 g=3 ch=${channelLabel(parsed)}" }
            return
        }

        viewModelScope.launch {
            try {
                ui.value = ui.value.copy(sending = true, error = null)
                AppLog.i(TAG) { "C1 go ch=${channelLabel(parsed)}" }

                // Both channels use operation "NOT_USER". A phone number is first converted with
                // toCloudbasePhoneNumber, while an email is sent unchanged.
                val resp = when (parsed) {
                    is ContactId.Email -> backendApi.sendVerification(
                        SendCodeReq(
                            email = parsed.value,
                            operation = "NOT_USER"
                        ),
                        deviceId
                    )

                    is ContactId.Phone -> backendApi.sendVerification(
                        SendCodeReq(
                            phone_number = toCloudbasePhoneNumber(parsed.e164),
                            operation = "NOT_USER"
                        ),
                        deviceId
                    )
                }


                // cooldownSec is set to 60 right away, so the UI shows the cooldown before the
                // countdown coroutine writes its first value. A null is_user counts as false.
                ui.value = ui.value.copy(
                    sending = false,
                    cooldownSec = 60,
                    verificationId = resp.verification_id,
                    isUser = (resp.is_user == true),
                    error = null
                )
                AppLog.i(TAG) { "C1 ok isUser=${if (resp.is_user == true) 1 else 0}" }

                // 60s 倒计时
                launch { sendCodeUnifiedFollowUp() }
            } catch (e: HttpException) {
                val code = e.code()
                // Reading the error body can throw, and in that case the message is mapped with a
                // null body.
                val body = try {
                    e.response()?.errorBody()?.string()
                } catch (_: Throwable) {
                    null
                }

                toast(mapServerErrorToUserMessage(code, body))
                ui.value = ui.value.copy(sending = false, error = null)
                AppLog.e(TAG, e) { "C1 http=${code}" }
            } catch (t: Throwable) {
                // Cancellation must propagate so the coroutine stops when viewModelScope is
                // cleared, instead of showing an error toast.
                if (t is CancellationException) throw t
                toast(mapThrowableToUserMessage(t))
                ui.value = ui.value.copy(sending = false, error = null)
                AppLog.e(TAG, t) { "C1 e" }
            }
        }
    }


    /**
     * This starts its own coroutine and returns at once. For example, 60.0 s becomes 60000 ms,
     * which is clamped to 0 to 300000 ms, so remain is 60. The loop then writes 60, 59 and so on
     * down to 1, one second apart.
     */
    private fun sendCodeUnifiedFollowUp() {
        viewModelScope.launch {
            try {
                val delaySec = 60.0
                // 最多 300*1000 的冷却
                val delayMs = (delaySec * 1000).toLong().coerceIn(0L, 300_000L)
                var remain = (delayMs / 1000).toInt()
                while (remain > 0) {
                    ui.value = ui.value.copy(cooldownSec = remain)
                    delay(1000); remain--
                }
                // This final write re-enables resending and hides the captcha, so the next send
                // needs a new captcha pass.
                ui.value = ui.value.copy(cooldownSec = 0, canResend = true, showCaptcha = false) // 冷却结束，隐藏H5验证码按钮

            } catch (e: HttpException) {
                val code = e.code()
                val body = try {
                    e.response()?.errorBody()?.string()
                } catch (_: Throwable) {
                    null
                }
                toast(mapServerErrorToUserMessage(code, body))
                // On failure the countdown stops early and all captcha fields are reset, so
                // resending stays possible but the captcha must be passed again.
                ui.value = ui.value.copy(sending = false, cooldownSec = 0, canResend = true, showCaptcha = false, captchaOk = false, captchaToken = null)
            } catch (t: Throwable) {
                if (t is CancellationException) throw t
                toast("网络错误，请稍后再试")
                ui.value = ui.value.copy(sending = false, cooldownSec = 0, canResend = true, showCaptcha = false, captchaOk = false, captchaToken = null)
            }
        }
    }
}
