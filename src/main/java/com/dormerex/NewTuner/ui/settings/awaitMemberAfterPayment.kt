/*
 * Suspends until the member data finishes one loading cycle, then, if it still shows the plain
 * member type or has an error, passes the order id and dialog states to showPayDialogIfAllowed as
 * a non-retryable error.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first

/**
 * 支付返回后：等待会员数据刷新完成；若仍为普通会员或刷新出错，则提示会员状态暂未更新。
 */
suspend fun awaitMemberAfterPayment(
    oid: String,
    uiState: State<MemberUiState>,
    dismissedOrderId: MutableState<String?>,
    showPayResultDialog: MutableState<Boolean>,
    payResultDialogScene: MutableState<PayOrderScene?>,
    payResultDialogMessage: MutableState<String?>,
    payResultDialogRetryable: MutableState<Boolean>
) {
    // Waiting for true and then false needs a fresh refresh to begin; if loading is already true
    // when called, this first step returns at once.
    snapshotFlow { uiState.value.loading }.first { it }
    snapshotFlow { uiState.value.loading }.first { !it }

    if (uiState.value.memberType == "普通会员" || uiState.value.error != null) {
        showPayDialogIfAllowed(
            dismissedOrderId, showPayResultDialog, payResultDialogScene,
            payResultDialogMessage, payResultDialogRetryable,
            oid, PayOrderScene.ERROR,
            "已确认支付成功，但会员状态暂未更新（可能是网络延迟或开通写入延迟）。\n\n建议：稍等片刻后返回此页自动刷新；如长时间未更新，请查看支付平台账单/退款信息或联系技术支持。",
            retryable = false
        )
    }
}
