package com.dormerex.NewTuner.ui.settings

import com.dormerex.NewTuner.data.remote.member.CreateAlipayOrderReq

/**
 * The same new token goes out twice: once as the Bearer header and once raw as x-access-token.
 */
suspend fun MemberSubscriptionViewModel.createWechatOrderWithNewToken(
    newToken: String,
    deviceId: String,
    bodyReq: CreateAlipayOrderReq
) = memberApi.createWechatOrder(
    authorization = "Bearer $newToken",
    deviceId = deviceId,
    accessToken = newToken,
    body = bodyReq
)
