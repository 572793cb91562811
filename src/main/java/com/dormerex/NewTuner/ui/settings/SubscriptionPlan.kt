/*
 * Enumerates the three subscription plans: Lifetime, Monthly and Yearly.
 */
package com.dormerex.NewTuner.ui.settings

enum class SubscriptionPlan {
    Lifetime,
    Monthly,
    Yearly,
}
