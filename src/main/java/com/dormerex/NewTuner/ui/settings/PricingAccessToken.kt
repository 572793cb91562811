/*
 * Requests pricing from memberApi, sending the access token as a Bearer header.
 */
package com.dormerex.NewTuner.ui.settings

suspend fun MemberSubscriptionViewModel.fetchPricingWithAccessToken(
    accessToken: String,
    deviceId: String
) = memberApi.getPricing(
    authorization = "Bearer $accessToken",
    deviceId = deviceId
)
