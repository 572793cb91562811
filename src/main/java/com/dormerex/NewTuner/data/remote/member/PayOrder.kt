/*
 * Models one payment order mapped from snake_case JSON keys through Gson SerializedName, plus the
 * state of an automatic refund.
 */
package com.dormerex.NewTuner.data.remote.member

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable, so missing JSON keys arrive as null; plan and status keep their own
 * names as keys, and the refund code and sub-code are strings while its HTTP status and attempts
 * are integers.
 */
data class PayOrder(
    @SerializedName("order_no") val orderNo: String?,
    val plan: String?,
    @SerializedName("pay_method") val payMethod: String?,
    @SerializedName("amount_cny") val amountCny: Double?,
    val status: String?,
    @SerializedName("paid_at") val paidAt: String?,
    @SerializedName("created_at") val createdAt: String?,

    // ✅ auto refund fields
    @SerializedName("auto_refund") val autoRefund: Boolean?,
    @SerializedName("auto_refund_status") val autoRefundStatus: String?,
    @SerializedName("auto_refund_reason") val autoRefundReason: String?,
    @SerializedName("auto_refund_last_msg") val autoRefundLastMsg: String?,
    @SerializedName("auto_refund_http_status") val autoRefundHttpStatus: Int?,
    @SerializedName("auto_refund_attempts") val autoRefundAttempts: Int?,

    // ✅ 注意：你后端字段是 auto_refund_last_code / auto_refund_last_sub_code
    @SerializedName("auto_refund_last_code") val autoRefundLastCode: String?,
    @SerializedName("auto_refund_last_sub_code") val autoRefundLastSubCode: String?
)
