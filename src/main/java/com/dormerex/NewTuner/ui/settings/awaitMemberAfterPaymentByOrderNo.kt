/*
 * Runs the same flow keyed by an order number after automatic order verification: it waits for one
 * full loading cycle of the member state, then, on the plain member type or an error, asks
 * showPayDialogIfAllowed for a non-retryable error dialog.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first

/**
 * 微信订单自动核验后：等待会员数据刷新完成；若仍为普通会员或刷新出错，则提示会员状态暂未更新。
 */
suspend fun awaitMemberAfterPaymentByOrderNo(
    orderNo: String,
    uiState: State<MemberUiState>,
    dismissedOrderId: MutableState<String?>,
    showPayResultDialog: MutableState<Boolean>,
    payResultDialogScene: MutableState<PayOrderScene?>,
    payResultDialogMessage: MutableState<String?>,
    payResultDialogRetryable: MutableState<Boolean>
) {
    snapshotFlow { uiState.value.loading }.first { it }
    snapshotFlow { uiState.value.loading }.first { !it }

    // A finished refresh with an upgraded member type and no error shows no dialog at all.
    if (uiState.value.memberType == "普通会员" || uiState.value.error != null) {
        showPayDialogIfAllowed(
            dismissedOrderId, showPayResultDialog, payResultDialogScene,
            payResultDialogMessage, payResultDialogRetryable,
            orderNo, PayOrderScene.ERROR,
            "已确认支付成功，但会员状态暂未更新（可能是网络延迟或开通写入延迟）。\n\n建议：稍等片刻后返回此页自动刷新；如长时间未更新，请查看支付平台账单/退款信息或联系技术支持。",
            retryable = false
        )
    }
}
