/*
 * Holds a pricing reply decoded by Gson: an ok flag, original and current prices for lifetime,
 * yearly and monthly plans, and a festival string.
 */
package com.dormerex.NewTuner.data.remote.member

import com.google.gson.annotations.SerializedName

/**
 * Any price or festival key absent from the JSON stays null.
 */
data class PricingResp(
    val ok: Boolean,

    @SerializedName("lifetime_original_price")
    val lifetimeOriginalPrice: Double?,

    @SerializedName("yearly_original_price")
    val yearlyOriginalPrice: Double?,

    @SerializedName("monthly_original_price")
    val monthlyOriginalPrice: Double?,

    @SerializedName("lifetime_current_price")
    val lifetimeCurrentPrice: Double?,

    @SerializedName("yearly_current_price")
    val yearlyCurrentPrice: Double?,

    @SerializedName("monthly_current_price")
    val monthlyCurrentPrice: Double?,

    @SerializedName("festival")
    val festival: String?
)
