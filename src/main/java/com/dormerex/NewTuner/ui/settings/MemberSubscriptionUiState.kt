package com.dormerex.NewTuner.ui.settings

/**
 * 会员订阅页的界面状态与列表价格。
 */
data class MemberSubscriptionUiState(
    /** 本地选中的展示档位。 */
    val selectedPlan: SubscriptionPlan = SubscriptionPlan.Lifetime,
    /** 用户已点确认，正在提交。 */
    val submitting: Boolean = false,
    /** 确认支付最近一次失败信息。 */
    val lastError: String? = null,
    /** 报价拉取中 */
    val pricingLoading: Boolean = false,
    /** 报价已成功返回并解析 */
    val pricingReady: Boolean = false,
    val pricingFestival: String? = null,
    /** 报价拉取失败提示 */
    val notice: String? = null,
    /** 列表现价（展示用） */
    val lifetimeCurrentPrice: String? = null,
    val monthlyCurrentPrice: String? = null,
    val yearlyCurrentPrice: String? = null,
    /** 划线原价；无则 null */
    val lifetimeOriginalPrice: String? = null,
    val monthlyOriginalPrice: String? = null,
    val yearlyOriginalPrice: String? = null
)
