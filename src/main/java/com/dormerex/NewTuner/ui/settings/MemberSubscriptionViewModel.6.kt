/*
 * Checks a payment order's status and reports it through a callback. A blank order number is
 * rejected at once. Otherwise a coroutine in the view model's scope gets an access token and
 * queries the order on the IO dispatcher. The HTTP response or any thrown error becomes a
 * PayOrderStatusResult. A 401 or 403 leads to at most one retry with a token from a forced
 * bootstrap, and a re-login is requested only if authorization still fails.
 */
package com.dormerex.NewTuner.ui.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dormerex.NewTuner.core.DeviceId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MemberSubscriptionViewModel(application: Application) : AndroidViewModel(application) {
    // Queries the payment order status, retries once with a forced token refresh after 401/403,
    // and reports the outcome through the callback.
    fun checkPayOrderStatus(orderNo: String, callback: (PayOrderStatusResult) -> Unit) {
        // This check runs before any coroutine starts, so the callback fires synchronously on the
        // caller's thread.
        if (orderNo.isBlank()) {
            callback(PayOrderStatusResult(PayOrderScene.ERROR, "订单号为空"))
            return
        }
        viewModelScope.launch {
            try {
                val ctx = getApplication<Application>()
                // A blank token ends the check as a retryable error without calling the order
                // endpoint.
                var token = ensureAccessToken(forceBootstrap = false)
                if (token.isNullOrBlank()) {
                    callback(
                        PayOrderStatusResult(
                            scene = PayOrderScene.ERROR,
                            message = "网络异常或系统忙，请稍后重试。",
                            retryable = true,
                        )
                    )
                    return@launch
                }
                // The device id is read once and reused, so a retry sends the same device id as
                // the first request.
                val deviceId = DeviceId.get(ctx)
                var resp = withContext(Dispatchers.IO) {
                    queryOrder(userTokenHeader = token.orEmpty(), outTradeNo = orderNo, deviceId = deviceId)
                }

                // If the first query returns 403 and the forced bootstrap yields a blank token,
                // resp keeps the 403 response and falls through to the error mapping below.
                if (!resp.isSuccessful && (resp.code() == 401 || resp.code() == 403)) {
                    // token 刚刚过期/被撤销：尝试一次“换 token 再试”。
                    val newToken = ensureAccessToken(forceBootstrap = true)
                    if (!newToken.isNullOrBlank()) {
                        resp = withContext(Dispatchers.IO) {
                            queryOrder(
                                userTokenHeader = newToken.orEmpty(),
                                outTradeNo = orderNo,
                                deviceId = deviceId,
                            )
                        }
                    }
                }

                // A 401 or 403 here means the retry also failed or was skipped, and only then is a
                // re-login requested. None of these HTTP errors sets retryable.
                if (!resp.isSuccessful) {
                    val msg = when (resp.code()) {
                        404 ->
                            "暂未查询到该订单记录，如已扣款请稍后查看支付平台（微信/支付宝）账单或退款信息。"
                        500, 502 ->
                            "当前暂时无法确认本订单状态。\n\n如已扣款请在支付平台（微信/支付宝）【账单/退款】中查看；如未扣款可忽略本提示。"
                        401, 403 -> {
                            // 鉴权仍失败，请求重新登录
                            requestReLoginVerified(reason = "check_order_unauth")
                            "登录状态已失效，请重新登录后重试。"
                        }
                        else ->
                            "查询订单状态失败，请稍后重试（HTTP ${resp.code()}）。"
                    }
                    callback(
                        PayOrderStatusResult(
                            scene = PayOrderScene.ERROR,
                            message = msg,
                        )
                    )
                    return@launch
                }

                // A successful response with no body or no order is still reported as an error
                // rather than mapped.
                val body = resp.body()
                val order = body?.order
                if (order == null) {
                    callback(
                        PayOrderStatusResult(
                            scene = PayOrderScene.ERROR,
                            message = "暂未查询到订单详情，如已扣款请稍后查看支付平台（微信/支付宝）账单或退款信息。",
                        )
                    )
                    return@launch
                }
                // mapOrderToStatus alone chooses the scene for an order that was found.
                callback(mapOrderToStatus(order))
            } catch (e: Throwable) {
                // Network failures are recognized only by substrings of the exception message. For
                // example, "connect timed out" matches "timed out". Both branches are retryable,
                // and only the message differs.
                val msg = e.message.orEmpty()
                val lower = msg.contains("Unable to resolve host", ignoreCase = true) ||
                    msg.contains("Failed to connect", ignoreCase = true) ||
                    msg.contains("timeout", ignoreCase = true) ||
                    msg.contains("timed out", ignoreCase = true)
                callback(
                    PayOrderStatusResult(
                        // 复用 ERROR 场景，但在文案中明确提示“网络异常”。
                        scene = PayOrderScene.ERROR,
                        retryable = true,
                        message = if (lower) {
                            "网络异常，请检查连接后重试。"
                        } else {
                            "查询订单状态失败，请稍后重试。"
                        },
                    )
                )
            }
        }
    }
}
