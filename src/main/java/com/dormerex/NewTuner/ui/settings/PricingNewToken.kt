/*
 * The same pricing request, used for the retry after a forced token refresh.
 */
package com.dormerex.NewTuner.ui.settings

suspend fun MemberSubscriptionViewModel.fetchPricingWithNewToken(
    newToken: String,
    deviceId: String
) = memberApi.getPricing(
    authorization = "Bearer $newToken",
    deviceId = deviceId
)
