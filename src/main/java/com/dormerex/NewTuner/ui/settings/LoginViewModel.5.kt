/*
 * Sends a login verification code to an email or phone identifier after a fixed chain of checks,
 * and keeps screen state in a private MutableStateFlow of LoginUiState. The checks run
 * synchronously in order: captcha flag, identifier parsing, the identifierExists flag already held
 * in the UI state, then the SendGuard rate limit. Any failed check logs, shows a toast, clears the
 * error field and returns before any network call. Only when all pass does a coroutine build a
 * SendCodeReq, call the remote member service with the device id, and store the normalized
 * identifier and verification id for the later code-login step.
 */
package com.dormerex.NewTuner.ui.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dormerex.NewTuner.core.DeviceId
import com.dormerex.NewTuner.data.remote.CloudBaseService
import com.dormerex.NewTuner.data.remote.SendCodeReq
import com.dormerex.NewTuner.logging.AppLog
import com.dormerex.NewTuner.ui.utils.ContactId
import com.dormerex.NewTuner.ui.utils.SendGuard
import com.dormerex.NewTuner.ui.utils.parseContactId
import com.dormerex.NewTuner.ui.utils.toCloudbasePhoneNumber
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch

/**
 * LoginViewModel
 *
 * 职责概述：
 * - 以“统一标识（邮箱/手机号）”为入口驱动前端状态机。
 * - 与 DeviceId 协作，处理发送验证码等流程。
 * - 输出 `LoginUiState` 给 Compose 层消费。
 */
class LoginViewModel(app: Application) : AndroidViewModel(app) {

    // ========= 内部状态载体 =========

    private val _ui = MutableStateFlow(LoginUiState())

    // 记住最近一次“验证器登录”的账号与 verification_id（发送验证码流程会写入）
    private var lastIdentifier: String? = null
    /**
     * Both fields stay null until a send succeeds; each later successful send overwrites the pair
     * together.
     */
    private var lastVerificationId: String? = null

    /**
     * Result of an account-existence check: success with existence and provider details, a
     * rate-limit marker, or an error message.
     */
    sealed class CheckResult {
        data class Success(
            val exists: Boolean,
            val identifierRaw: String,
            val provider: String?,
            val isProviderUnknown: Boolean
        ) : CheckResult()
        data object RateLimited : CheckResult()

        data class Error(val message: String) : CheckResult()
    }

    // ========= 参数校验工具 =========

    enum class PasswordValidationResult { VALID, TOO_SHORT_OR_TOO_LONG, HAS_WHITESPACE }

    // ========= 公共入口：发送验证码 =========

    /** 发送验证码（统一入口） */
    fun sendCodeUnifiedForLogin(
        identifier: String,
        captchaOk: Boolean,
        captchaToken: String?,
        onStarted: (() -> Unit)? = null
    ) {
        // The captcha is checked first, so input with both a missing captcha and a bad identifier
        // only gets the captcha toast.
        if (!captchaOk) {
            AppLog.w(
                tag = "LoginVM",
                msg = "L-CODE-01",
                opts = AppLog.Opts(
                    key = "code:captcha:fail",
                    minIntervalMs = 2_000
                )
            )
            toast("请先完成图形验证码")
            // The error field is cleared so the toast is the only feedback; every early return
            // below does the same.
            _ui.value = _ui.value.copy(error = null)
            return
        }

        val parsed = parseContactId(identifier)
        // parseContactId yields null for input that is neither an email nor a phone; the log gets
        // only a masked hint of the raw text.
        if (parsed == null) {
            AppLog.w(
                tag = "LoginVM",
                msg = "L-CODE-02",
                opts = AppLog.Opts(
                    key = "code:id:bad",
                    minIntervalMs = 2_000,
                    attrs = mapOf("raw_hint" to maskIdentifierForLog(identifier))
                )
            )
            toast("请输入正确的邮箱或手机号")
            _ui.value = _ui.value.copy(error = null)
            return
        }


        // Only an explicit true passes: null (not yet checked) is rejected the same as false.
        if (_ui.value.identifierExists != true) {
            toast("该账号未注册，无法发送验证码")
            _ui.value = _ui.value.copy(error = null)
            return
        }


        val idForGuard = when (parsed) {
            is ContactId.Email -> parsed.value.lowercase()          // 邮箱统一小写
            is ContactId.Phone -> parsed.e164                       // 手机号统一 E.164
        }
        // reason may be null; the toast then falls back to a generic "too frequent" message, and
        // the log keeps at most its first 16 characters.
        val (allowed, reason) = SendGuard.canSend(idForGuard)
        if (!allowed) {
            AppLog.i(
                tag = "LoginVM",
                msg = "L-CODE-03",
                opts = AppLog.Opts(
                    key = "code:send:guard",
                    minIntervalMs = 5_000,
                    attrs = mapOf(
                        "id_hint" to maskIdentifierForLog(idForGuard),
                        "guard_hint" to (reason?.take(16) ?: "")
                    )
                )
            )
            toast(reason ?: "操作太频繁，请稍后再试")
            _ui.value = _ui.value.copy(error = null)
            return
        }

        // The request runs in viewModelScope and is cancelled if the ViewModel is cleared.
        viewModelScope.launch {
            try {
                _ui.value = _ui.value.copy(error = null)
                // The device id is sent with the request together with the body built below.
                val deviceId = DeviceId.get(getApplication())

                // 构造请求体
                val req = when (parsed) {
                    is ContactId.Email -> SendCodeReq(
                        email = parsed.value,
                        target = "ANY"
                    )
                    is ContactId.Phone -> SendCodeReq(
                        cellphone = toCloudbasePhoneNumber(parsed.e164),
                        target = "ANY"
                    )
                }

                AppLog.d(
                    tag = "LoginVM",
                    msg = "L-CODE-04",
                    opts = AppLog.Opts(
                        key = "code:send:ready",
                        minIntervalMs = 1_000,
                        attrs = mapOf(
                            "id_type" to when (parsed) { is ContactId.Email -> "mail"; is ContactId.Phone -> "phone" },
                            "id_hint" to maskIdentifierForLog(idForGuard)
                        )
                    )
                )

                // 调用后端发送验证码
                val resp = CloudBaseService.member.sendVerification(
                    body = req,
                    deviceId = deviceId
                )

                // 记录“验证器登录”分支所需的上下文
                lastIdentifier = when (parsed) {
                    is ContactId.Email -> parsed.value.lowercase()
                    is ContactId.Phone -> toCloudbasePhoneNumber(parsed.e164)
                }
                // Set only after sendVerification returns, so a failed call leaves the previous
                // pair in place; for phones the stored identifier uses the CloudBase format, not
                // the E.164 guard key.
                lastVerificationId = resp.verification_id

                AppLog.i(
                    tag = "LoginVM",
                    msg = "L-CODE-05",
                    opts = AppLog.Opts(
                        key = "code:send:ok",
                        minIntervalMs = 1_000,
                        attrs = mapOf("id_hint" to maskIdentifierForLog(lastIdentifier))
                    )
                )

                toast("验证码已发送")
                // onStarted fires only after a successful send, never for a rejected or failed
                // attempt.
                onStarted?.invoke()
            } catch (t: Throwable) {
                AppLog.e(
                    tag = "LoginVM",
                    msg = "L-CODE-ERR",
                    opts = AppLog.Opts(
                        key = "code:send:fail",
                        minIntervalMs = 2_000,
                        attrs = mapOf("id_hint" to maskIdentifierForLog(idForGuard)),
                        t = t
                    )
                )
                // Any exception from the device id lookup, request building or the service call
                // ends here and is turned into a user message.
                toast(mapThrowableToUserMessage(t))
                _ui.value = _ui.value.copy(error = null)
            }
        }
    }



}
