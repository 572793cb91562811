/*
 * Opens the payment result dialog and checks orders with the server, writing straight into the
 * MutableStates the subscription page passes in. autoCheckWechatOrder marks a check in flight and
 * asks the view model for the order status. It then hands the result to showPayDialogIfAllowed. On
 * success, it starts a member-update waiter before forcing a member refresh.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 打开支付结果弹窗；用户已关闭过该订单的弹窗时不再弹出。
 */
fun showPayDialogIfAllowed(
    dismissedOrderId: MutableState<String?>,
    showPayResultDialog: MutableState<Boolean>,
    payResultDialogScene: MutableState<PayOrderScene?>,
    payResultDialogMessage: MutableState<String?>,
    payResultDialogRetryable: MutableState<Boolean>,
    orderId: String,
    scene: PayOrderScene,
    message: String?,
    retryable: Boolean
) {
    // For an order the user already dismissed, no field changes at all, so the dialog stays
    // hidden.
    if (dismissedOrderId.value == orderId) return
    payResultDialogScene.value = scene
    payResultDialogMessage.value = message
    payResultDialogRetryable.value = retryable
    showPayResultDialog.value = true
}

/**
 * 向服务端核验订单（微信回调后或支付页返回后）：支付成功则整刷会员并等待会员状态更新，否则按结果弹窗。
 * [wechatCheckInFlight] 在核验期间为 true，防止重复核验。
 */
internal fun autoCheckWechatOrder(
    vm: MemberSubscriptionViewModel,
    wechatCheckInFlight: MutableState<Boolean>,
    scope: CoroutineScope,
    currentOrderId: MutableState<String?>,
    dismissedOrderId: MutableState<String?>,
    showPayResultDialog: MutableState<Boolean>,
    payResultDialogMessage: MutableState<String?>,
    payResultDialogScene: MutableState<PayOrderScene?>,
    payResultDialogRetryable: MutableState<Boolean>,
    ui: State<MemberUiState>,
    orderId: String,
    source: String
) {
    // The flag is set before the request and cleared first thing in the callback.
    wechatCheckInFlight.value = true
    vm.checkPayOrderStatus(orderId) { r ->
        wechatCheckInFlight.value = false
        showPayDialogIfAllowed(
            dismissedOrderId, showPayResultDialog, payResultDialogScene, payResultDialogMessage,
            payResultDialogRetryable, orderId, r.scene, r.message, r.retryable
        )
        // A result other than success stops here. currentOrderId is kept, so the dialog's recheck
        // can query the same order again.
        if (r.scene != PayOrderScene.SUCCESS) return@checkPayOrderStatus
        // Clearing the order id after success means a later manual recheck has no order to query.
        currentOrderId.value = null
        // The waiter starts before the refresh, so it sees the refresh's loading flag go up.
        scope.launch {
            // Only the "alipay" source uses awaitMemberAfterPayment; "wxNotSent", "manual" and any
            // other source use the order-number waiter.
            if (source == "alipay") {
                awaitMemberAfterPayment(orderId, ui, dismissedOrderId, showPayResultDialog, payResultDialogScene, payResultDialogMessage, payResultDialogRetryable)
            } else {
                awaitMemberAfterPaymentByOrderNo(orderId, ui, dismissedOrderId, showPayResultDialog, payResultDialogScene, payResultDialogMessage, payResultDialogRetryable)
            }
        }
        vm.refreshAfterEnter(force = true)
    }
}
