/*
 * Creates an Alipay order through memberApi, building the Authorization header as "Bearer " plus
 * the given token.
 */
package com.dormerex.NewTuner.ui.settings

import com.dormerex.NewTuner.data.remote.member.CreateAlipayOrderReq

suspend fun MemberSubscriptionViewModel.createAlipayOrderWithNewToken(
    newToken: String,
    deviceId: String,
    bodyReq: CreateAlipayOrderReq
) = memberApi.createAlipayOrder(
    authorization = "Bearer $newToken",
    deviceId = deviceId,
    body = bodyReq
)
