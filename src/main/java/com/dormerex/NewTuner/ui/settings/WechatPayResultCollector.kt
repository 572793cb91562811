/*
 * Turns each WeChat pay callback into UI state changes, using MutableState shared with the screen.
 * The paying flags are always cleared first; with no current order, the result dialog is closed
 * and nothing else happens. A cancel (errCode -2) closes the dialog and drops the order id.
 * Success and any other code show a toast and hand the order to autoCheckWechatOrder, unless a
 * check is already running.
 */
package com.dormerex.NewTuner.ui.settings

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.dormerex.NewTuner.pay.wechat.WeChatPayResultBus

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

// Collects WeChat pay callback results and either closes dialogs or triggers an order check.
internal class WechatPayResultCollector(
    private val launchedEffectScope: CoroutineScope,
    private val context: Context,
    private val payingWithWechat: MutableState<Boolean>,
    private val wechatAutoCheckPending: MutableState<Boolean>,
    private val currentOrderId: MutableState<String?>,
    private val showPayResultDialog: MutableState<Boolean>,
    private val payResultDialogMessage: MutableState<String?>,
    private val payResultDialogScene: MutableState<PayOrderScene?>,
    private val payResultDialogRetryable: MutableState<Boolean>,
    private val wechatCheckInFlight: MutableState<Boolean>,
    private val vm: MemberSubscriptionViewModel,
    private val scope: CoroutineScope,
    private val dismissedOrderId: MutableState<String?>,
    private val ui: State<MemberUiState>
) : FlowCollector<WeChatPayResultBus.Result> {
    override suspend fun emit(value: WeChatPayResultBus.Result) {
        // Cleared before any branch so every return path leaves the screen out of the paying
        // state.
        payingWithWechat.value = false
        wechatAutoCheckPending.value = false

        val orderId = currentOrderId.value
        // A callback with no pending order, e.g. after a cancel cleared it, only resets the result
        // dialog.
        if (orderId == null) {
            showPayResultDialog.value = false
            payResultDialogMessage.value = null
            payResultDialogScene.value = null
            payResultDialogRetryable.value = false
            return
        }

        when (value.errCode) {
            0 -> {
                Toast.makeText(
                    context,
                    "微信支付完成，正在确认订单…",
                    Toast.LENGTH_SHORT
                ).show()
            }

            -2 -> {
                Toast.makeText(context, "已取消微信支付", Toast.LENGTH_SHORT).show()
                showPayResultDialog.value = false
                payResultDialogMessage.value = null
                payResultDialogScene.value = null
                payResultDialogRetryable.value = false
                // Clearing the order id makes any later callback take the null-order branch above.
                currentOrderId.value = null
                return
            }

            else -> {
                // Unknown error codes are not treated as failure; the order is still verified as
                // for a success.
                Toast.makeText(
                    context,
                    "微信支付返回异常(${value.errCode})，正在确认订单…",
                    Toast.LENGTH_SHORT
                ).show()
            }
        }

        // Avoids starting a second overlapping check; the paying flags and toast have already been
        // applied.
        if (wechatCheckInFlight.value) return
        autoCheckWechatOrder(
            vm,
            wechatCheckInFlight,
            scope,
            currentOrderId,
            dismissedOrderId,
            showPayResultDialog,
            payResultDialogMessage,
            payResultDialogScene,
            payResultDialogRetryable,
            ui,
            orderId,
            "wxCallback"
        )
    }
}
