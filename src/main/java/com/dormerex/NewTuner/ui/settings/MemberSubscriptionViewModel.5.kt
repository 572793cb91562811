/*
 * Drives the member subscription purchase: performSubscribe checks the payment method, runs the
 * member pre-show bootstrap under a mutex, obtains an access token and asks the server for an
 * Alipay or WeChat order for the selected plan. Results are written into the _subUi state as
 * submitting and errorMessage and also passed to the onFinished callback, with the order wrapped
 * in CreatePayOrderResult on success. The submitting flag turns away a second call while one is in
 * flight. Both order paths retry once with a forced token refresh when the server answers 401 or
 * 403.
 */
package com.dormerex.NewTuner.ui.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dormerex.NewTuner.core.DeviceId
import com.dormerex.NewTuner.data.remote.member.CreateAlipayOrderReq
import com.dormerex.NewTuner.data.remote.member.CreateAlipayOrderResp
import com.dormerex.NewTuner.data.remote.member.CreateWechatOrderResp
import com.dormerex.NewTuner.domain.bootstrap.MemberPreShowBootstrap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class MemberSubscriptionViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Holds the subscription screen state. This method reads selectedPlan from it and writes only
     * submitting and errorMessage, always through copy so other fields are kept.
     */
    private val _subUi = MutableStateFlow(MemberSubscriptionUiState())
    /**
     * Makes sure MemberPreShowBootstrap.run calls made here run one at a time, so two subscribe
     * attempts do not bootstrap concurrently.
     */
    private val bootstrapMutex = Mutex()

    /**
     * 创建订单并返回可支付参数
     */
    fun performSubscribe(
        payMethod: String,
        onFinished: (success: Boolean, errorMessage: String?, order: CreatePayOrderResult?) -> Unit
    ) {
        // Returns without calling onFinished while a submission is in flight, so a repeated tap is
        // dropped silently rather than reported.
        if (_subUi.value.submitting) return
        // Only these two exact strings are accepted. Any other value, including a different case
        // such as "Alipay", fails at once without launching a coroutine.
        if (payMethod != "alipay" && payMethod != "wechat") {
            _subUi.value = _subUi.value.copy(errorMessage = "不支持的支付方式")
            onFinished(false, "不支持的支付方式", null)
            return
        }

        viewModelScope.launch {
            // Clearing errorMessage here removes a message left by an earlier attempt as soon as a
            // new one starts.
            _subUi.value = _subUi.value.copy(submitting = true, errorMessage = null)

            try {
                val appCtx = getApplication<Application>()
                // Bootstrap runs are serialized through the shared mutex
                val preShowResult = bootstrapMutex.withLock { MemberPreShowBootstrap.run(appCtx) }

                // Only Ok falls through to order creation. ForceLogout and Error both end the
                // coroutine after reporting a message.
                when (preShowResult) {
                    is MemberPreShowBootstrap.Result.ForceLogout -> {
                        requestReLoginVerified(preShowResult.reason)
                        val msg = "登录状态已失效，请重新登录后再订阅"
                        _subUi.value = _subUi.value.copy(submitting = false, errorMessage = msg)
                        onFinished(false, msg, null)
                        return@launch
                    }

                    is MemberPreShowBootstrap.Result.Error -> {
                        // A null message becomes empty, and a blank message is also shown as no
                        // network. Only a non-blank message with none of the listed keywords
                        // yields the generic system error. For example, "Read timed out" matches
                        // timeout and maps to the no-network text.
                        val raw = (preShowResult.message ?: "").trim()
                        val msg = when {
                            raw.contains("网络") ||
                                raw.contains("network", ignoreCase = true) ||
                                raw.contains("offline", ignoreCase = true) ||
                                raw.contains("Unable to resolve host", ignoreCase = true) ||
                                raw.contains("timed out", ignoreCase = true) ||
                                raw.contains("timeout", ignoreCase = true) -> "无网络连接"

                            raw.isBlank() -> "无网络连接"
                            else -> "系统错误，请稍后重试"
                        }

                        _subUi.value = _subUi.value.copy(submitting = false, errorMessage = msg)
                        onFinished(false, msg, null)
                        return@launch
                    }

                    is MemberPreShowBootstrap.Result.Ok -> {
                        // A vipLevel on the result takes priority over the snapshot's member
                        // level. When both are null the check is skipped and the purchase
                        // continues. A level of 9 or more stops here: 9 fails and 8 goes on.
                        val vipLevel = preShowResult.vipLevel ?: preShowResult.snapshot.member.vipLevel
                        if (vipLevel != null && vipLevel >= 9) {
                            val msg = "您已经是永久会员，无需重复订阅"
                            _subUi.value = _subUi.value.copy(submitting = false, errorMessage = msg)
                            onFinished(false, msg, null)
                            return@launch
                        }
                    }
                }

                // The first attempt gets a token without forcing a bootstrap. A forced one is
                // requested only after a 401 or 403 from an order endpoint.
                val accessToken = ensureAccessToken(forceBootstrap = false)
                if (accessToken.isNullOrBlank()) {
                    val msg = "网络异常或系统忙，请稍后重试"
                    _subUi.value = _subUi.value.copy(submitting = false, errorMessage = msg)
                    onFinished(false, msg, null)
                    return@launch
                }

                val deviceId = DeviceId.get(appCtx)
                // Maps each plan to the lowercase string sent in the request body. Both payment
                // paths send the same value.
                val planParam = when (_subUi.value.selectedPlan) {
                    SubscriptionPlan.Monthly -> "monthly"
                    SubscriptionPlan.Yearly -> "yearly"
                    SubscriptionPlan.Lifetime -> "lifetime"
                }

                // Shared error mapping for both payment paths. payMethod only changes the reason
                // passed to requestReLoginVerified. It runs after the single retry, so a 401 here
                // means either the refreshed token was rejected too or no new token was obtained.
                fun mapHttpErrorToMsg(code: Int, body: String): String {
                    if (code == 401 || code == 403) {
                        requestReLoginVerified(
                            if (payMethod == "alipay") "create_order_unauth_alipay"
                            else "create_order_unauth_wechat"
                        )
                        return "登录状态已失效，请重新登录后再试"
                    }
                    // A 409 counts as an existing lifetime membership only if the error body
                    // contains one of the two markers. Other conflicts get the generic
                    // cannot-create message.
                    if (code == 409) {
                        return if (body.contains("ALREADY_LIFETIME") || body.contains("已是终身会员")) "您已经是永久会员，无需重复订阅"
                        else "当前订单无法创建，请稍后重试"
                    }
                    // Any other failure status is shown with its code. For example, 500 yields a
                    // message ending in HTTP 500.
                    return "创建订单失败，请稍后重试（HTTP $code）"
                }

                if (payMethod == "alipay") {
                    fun call(): retrofit2.Response<CreateAlipayOrderResp> {
                        return api.createAlipayOrder(
                            authHeader = "Bearer $accessToken",
                            deviceId = deviceId,
                            body = CreateAlipayOrderReq(planParam)
                        ).execute()
                    }

                    // execute() blocks, so the request runs on the IO dispatcher while the rest of
                    // the flow stays in viewModelScope.
                    var response = withContext(Dispatchers.IO) { call() }
                    // On an auth failure, force a token refresh and retry once
                    if (!response.isSuccessful && (response.code() == 401 || response.code() == 403)) {
                        val newToken = ensureAccessToken(forceBootstrap = true)
                        if (!newToken.isNullOrBlank()) {
                            response = withContext(Dispatchers.IO) {
                                api.createAlipayOrder(
                                    authHeader = "Bearer $newToken",
                                    deviceId = deviceId,
                                    body = CreateAlipayOrderReq(planParam)
                                ).execute()
                            }
                        }
                    }

                    if (!response.isSuccessful) {
                        val code = response.code()
                        // A missing error body becomes an empty string, so mapHttpErrorToMsg
                        // always receives non-null text.
                        val errText = response.errorBody()?.string().orEmpty()
                        val msg = mapHttpErrorToMsg(code, errText)
                        _subUi.value = _subUi.value.copy(submitting = false, errorMessage = msg)
                        onFinished(false, msg, null)
                        return@launch
                    }

                    val data = response.body()
                    // A successful status is still rejected when the body is missing or lacks
                    // orderNo or payStr. When a body exists, the server's message is preferred
                    // over the fixed text.
                    if (data == null || data.orderNo.isNullOrBlank() || data.payStr.isNullOrBlank()) {
                        val msg = data?.message ?: "支付参数异常，请稍后重试"
                        _subUi.value = _subUi.value.copy(submitting = false, errorMessage = msg)
                        onFinished(false, msg, null)
                        return@launch
                    }

                    _subUi.value = _subUi.value.copy(submitting = false, errorMessage = null)
                    onFinished(true, null, CreatePayOrderResult.Alipay(data))
                    // Without this return, control would fall through into the WeChat request
                    // below.
                    return@launch
                }

                // Unlike the Alipay branch, the retry reuses this helper with the new token
                // instead of repeating the call inline.
                fun callWechat(token: String): retrofit2.Response<CreateWechatOrderResp> {
                    return api.createWechatOrder(
                        authHeader = "Bearer $token",
                        deviceId = deviceId,
                        body = CreateAlipayOrderReq(planParam)
                    ).execute()
                }

                var wechatResp = withContext(Dispatchers.IO) { callWechat(accessToken) }
                // On an auth failure, force a token refresh and retry once
                if (!wechatResp.isSuccessful && (wechatResp.code() == 401 || wechatResp.code() == 403)) {
                    val newToken = ensureAccessToken(forceBootstrap = true)
                    if (!newToken.isNullOrBlank()) {
                        wechatResp = withContext(Dispatchers.IO) { callWechat(newToken) }
                    }
                }

                if (!wechatResp.isSuccessful) {
                    val code = wechatResp.code()
                    val errText = wechatResp.errorBody()?.string().orEmpty()
                    val msg = mapHttpErrorToMsg(code, errText)
                    _subUi.value = _subUi.value.copy(submitting = false, errorMessage = msg)
                    onFinished(false, msg, null)
                    return@launch
                }

                val wechatData = wechatResp.body()
                // The WeChat body must also carry ok set to true and a non-null wechat object,
                // which the Alipay check does not require.
                if (wechatData == null || wechatData.ok != true || wechatData.orderNo.isNullOrBlank() || wechatData.wechat == null) {
                    val msg = wechatData?.message ?: "微信支付参数异常，请稍后重试"
                    _subUi.value = _subUi.value.copy(submitting = false, errorMessage = msg)
                    onFinished(false, msg, null)
                    return@launch
                }

                _subUi.value = _subUi.value.copy(submitting = false, errorMessage = null)
                onFinished(true, null, CreatePayOrderResult.Wechat(wechatData))
            } catch (t: Throwable) {
                // Exceptions from the bootstrap, token and network steps land here. This keyword
                // list differs from the bootstrap Error mapping: network and offline are absent
                // and Failed to connect is added. An empty message gives the system error rather
                // than the network one.
                val raw = (t.message ?: "").trim()
                val msg = when {
                    raw.contains("Unable to resolve host", ignoreCase = true) ||
                        raw.contains("Failed to connect", ignoreCase = true) ||
                        raw.contains("timeout", ignoreCase = true) ||
                        raw.contains("timed out", ignoreCase = true) -> "网络异常，请检查连接后重试"

                    else -> "系统错误，请稍后重试"
                }
                _subUi.value = _subUi.value.copy(submitting = false, errorMessage = msg)
                onFinished(false, msg, null)
            } finally {
                // Runs on every exit from the try, including each return@launch, so submitting
                // ends false even on a path that did not reset it itself.
                _subUi.value = _subUi.value.copy(submitting = false)
            }
        }
    }

}
