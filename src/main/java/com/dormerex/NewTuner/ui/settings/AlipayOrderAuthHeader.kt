/*
 * Creates an Alipay order through memberApi, passing the caller's Authorization header unchanged
 * along with the device id and request body.
 */
package com.dormerex.NewTuner.ui.settings

import com.dormerex.NewTuner.data.remote.member.CreateAlipayOrderReq

suspend fun MemberSubscriptionViewModel.createAlipayOrderWithAuthHeader(
    authorizationHeader: String,
    deviceId: String,
    bodyReq: CreateAlipayOrderReq
) = memberApi.createAlipayOrder(
    authorization = authorizationHeader,
    deviceId = deviceId,
    body = bodyReq
)
