/*
 * Fetches one payment order by number from memberApi, sending the access token as a Bearer header.
 */
package com.dormerex.NewTuner.ui.settings

suspend fun MemberSubscriptionViewModel.fetchPayOrderWithAccessToken(
    accessToken: String,
    orderNo: String,
    deviceId: String
) = memberApi.getPayOrder(
    orderNo = orderNo,
    authorization = "Bearer $accessToken",
    deviceId = deviceId
)
