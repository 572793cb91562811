/*
 * Drives the login screen's two sign-in flows. Each public call launches a coroutine in the view
 * model scope that checks the platform credential, sends it with the device id and build details
 * to the member login endpoint, and passes the response to AuthAfterLogin. Progress is published
 * through the loading flag in the state flow and success as a one-off event on the channel.
 * Failures are shown as a toast, with error left null on every path. Calls are not guarded against
 * each other, so two quick taps launch two requests.
 */
package com.dormerex.NewTuner.ui.settings

import android.app.Application
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dormerex.NewTuner.core.DeviceId
import com.dormerex.NewTuner.data.auth.AuthAfterLogin
import com.dormerex.NewTuner.data.remote.CloudBaseService
import com.dormerex.NewTuner.data.remote.member.QqLoginReq
import com.dormerex.NewTuner.data.remote.member.WechatLoginReq
import java.util.concurrent.CancellationException
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import retrofit2.HttpException

// Sign-in entry points for WeChat and QQ, which run the login request in the
// view model scope and report the result through the UI state and events.
class LoginViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Each path writes copies of this state: loading goes true at launch and false on every exit,
     * including cancellation.
     */
    private val _ui = MutableStateFlow(LoginUiState())
    /**
     * Buffered so a success event sent before the UI collects is kept; trySend never suspends, and
     * if the buffer is full the event is not delivered.
     */
    private val _events = Channel<LoginUiEvent>(Channel.BUFFERED)

    fun signInByWechat(code: String) {
        viewModelScope.launch {
            // Set before the try so that each catch branch below can clear it.
            _ui.value = _ui.value.copy(loading = true, error = null)
            try {
                val c = code.trim()
                // A blank code throws IllegalArgumentException here, which the Throwable branch
                // turns into a toast without any network call.
                require(c.isNotEmpty()) { "微信授权失败，请重试" }

                val deviceId = DeviceId.get(getApplication())
                val resp = CloudBaseService.member.wechatLogin(
                    req = WechatLoginReq(
                        code = c,
                        deviceModel = Build.MODEL,
                        platform = "android",
                        appVersion = appVersionName(),
                        null
                    ),
                    deviceIdHeader = deviceId
                )
                // Runs only after a successful response; if it throws, the Throwable branch
                // reports the failure and no success event is sent.
                AuthAfterLogin.handle(getApplication(), resp, userType = "wechat")

                _ui.value = _ui.value.copy(loading = false, error = null)
                _events.trySend(LoginUiEvent.LoginSuccess)
            } catch (e: CancellationException) {
                _ui.value = _ui.value.copy(loading = false, error = null)
                throw e
            } catch (e: HttpException) {
                // Reading the error body can itself fail, so any exception becomes null and the
                // message is mapped from the status code and a null body.
                val bodyText = runCatching { e.response()?.errorBody()?.string() }.getOrNull()
                val msg = mapServerErrorToUserMessage(e.code(), bodyText)
                toast(msg)
                _ui.value = _ui.value.copy(loading = false, error = null)
            } catch (t: Throwable) {
                toast(mapThrowableToUserMessage(t))
                _ui.value = _ui.value.copy(loading = false, error = null)
            }
        }
    }

    /**
     * QQ 授权登录
     * - accessToken：必填
     * - openId/unionId：可选，空白时按未传处理
     */
    fun signInByQq(accessToken: String?, openId: String?, unionId: String?) {
        viewModelScope.launch {
            _ui.value = _ui.value.copy(loading = true, error = null)
            try {
                // A null or all-blank token ends up empty, e.g. "  " becomes "", so require fails
                // before any request is made.
                val token = accessToken?.trim().orEmpty()
                require(token.isNotEmpty()) { "QQ 授权失败，请重试" }

                val deviceId = DeviceId.get(getApplication())
                val resp = CloudBaseService.member.qqLogin(
                    req = QqLoginReq(
                        accessToken = token,
                        openId = openId?.trim()?.ifEmpty { null },
                        unionId = unionId?.trim()?.ifEmpty { null },
                        deviceModel = Build.MODEL,
                        platform = "android",
                        appVersion = appVersionName(),
                        null
                    ),
                    deviceIdHeader = deviceId
                )
                AuthAfterLogin.handle(getApplication(), resp, userType = "qq")

                _ui.value = _ui.value.copy(loading = false, error = null)
                _events.trySend(LoginUiEvent.LoginSuccess)
            } catch (e: CancellationException) {
                _ui.value = _ui.value.copy(loading = false, error = null)
                throw e
            } catch (e: HttpException) {
                val bodyText = runCatching { e.response()?.errorBody()?.string() }.getOrNull()
                val msg = mapServerErrorToUserMessage(e.code(), bodyText)
                toast(msg)
                _ui.value = _ui.value.copy(loading = false, error = null)
            } catch (t: Throwable) {
                toast(mapThrowableToUserMessage(t))
                _ui.value = _ui.value.copy(loading = false, error = null)
            }
        }
    }

}
