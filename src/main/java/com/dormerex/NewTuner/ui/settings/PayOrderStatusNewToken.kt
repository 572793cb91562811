/*
 * The same pay-order lookup as fetchPayOrderWithAccessToken, used after a forced token refresh.
 */
package com.dormerex.NewTuner.ui.settings

suspend fun MemberSubscriptionViewModel.fetchPayOrderWithNewToken(
    newToken: String,
    orderNo: String,
    deviceId: String
) = memberApi.getPayOrder(
    orderNo = orderNo,
    authorization = "Bearer $newToken",
    deviceId = deviceId
)
