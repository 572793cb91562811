package com.dormerex.NewTuner.ui.settings

import com.dormerex.NewTuner.data.remote.member.CreateAlipayOrderReq

/**
 * The header is passed as is, while accessToken goes separately and unprefixed into
 * the x-access-token header.
 */
suspend fun MemberSubscriptionViewModel.createWechatOrderWithAuthHeader(
    authorizationHeader: String,
    deviceId: String,
    accessToken: String,
    bodyReq: CreateAlipayOrderReq
) = memberApi.createWechatOrder(
    authorization = authorizationHeader,
    deviceId = deviceId,
    accessToken = accessToken,
    body = bodyReq
)
