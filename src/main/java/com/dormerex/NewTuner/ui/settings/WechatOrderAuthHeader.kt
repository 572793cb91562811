package com.dormerex.NewTuner.ui.settings

import com.dormerex.NewTuner.data.remote.member.CreateAlipayOrderReq

/**
 * The header is passed as is, while accessToken goes separately and unprefixed into
 * provisionNewToken.
 */
suspend fun MemberSubscriptionViewModel.createWechatOrderWithAuthHeader(
    authorizationHeader: String,
    deviceId: String,
    accessToken: String,
    bodyReq: CreateAlipayOrderReq
) = memberApi.createWechatOrder(
    authorization = authorizationHeader,
    deviceId = deviceId,
    provisionNewToken = accessToken,
    bodyReq = bodyReq
)
