/*
 * Loads subscription pricing for display and keeps the chosen plan in one state flow, which every
 * method updates by copying its current value. A pricing load gets an access token, fetches
 * pricing on the IO dispatcher and, after a 401 or 403, asks for a token again with true and
 * retries once. Every outcome (no token, HTTP error, no positive price, a body whose ok isn't
 * true, or a thrown error) clears pricingLoading and sets pricingReady and a notice.
 */
package com.dormerex.NewTuner.ui.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dormerex.NewTuner.core.DeviceId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MemberSubscriptionViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Holds the plan, pricing flags, formatted prices and notice together; every change replaces
     * the whole value with a modified copy.
     */
    private val _subUi = MutableStateFlow(MemberSubscriptionUiState())

    fun selectPlan(plan: SubscriptionPlan) {
        _subUi.value = _subUi.value.copy(plan = plan)
    }

    /**
     * Does nothing while prices are already loaded or a load is in progress.
     */
    fun loadPricingIfNeeded() {
        refreshPricing(force = false)
    }

    fun refreshPricing(force: Boolean = false) {
        val ui = _subUi.value
        // Without force, a call while loading or after success returns at once;
        // refreshPricing(true) refetches even after a success.
        if (!force && (ui.pricingReady || ui.pricingLoading)) return
        // Loading is set before the coroutine starts, so a call arriving in between already sees
        // pricingLoading and returns; any earlier notice is cleared.
        _subUi.value = ui.copy(pricingLoading = true, notice = null)

        viewModelScope.launch {
            try {
                val app = getApplication<Application>()
                // The first attempt passes false; only the auth-retry path below passes true.
                var access = ensureAccessToken(false)
                if (access.isNullOrBlank()) {
                    _subUi.value = _subUi.value.copy(
                        pricingLoading = false,
                        pricingReady = false,
                        notice = "网络异常或系统忙，请稍后重试"
                    )
                    return@launch
                }

                val deviceId = DeviceId.get(app)
                var resp = withContext(Dispatchers.IO) { fetchPricing(access, deviceId) }

                // On an auth failure, force a fresh token and retry once
                if (!resp.isSuccessful && (resp.code() == 401 || resp.code() == 403)) {
                    val retryAccess = ensureAccessToken(true)
                    if (!retryAccess.isNullOrBlank()) {
                        access = retryAccess
                        resp = withContext(Dispatchers.IO) { fetchPricingRetry(access, deviceId) }
                    }
                }

                // A 401 or 403 here means the retry also failed or no new token was available, so
                // re-login is requested instead of showing a generic error.
                if (!resp.isSuccessful) {
                    if (resp.code() == 401 || resp.code() == 403) {
                        requestReLoginVerified("pricing_unauth")
                        _subUi.value = _subUi.value.copy(
                            pricingLoading = false,
                            pricingReady = false,
                            notice = "登录状态已失效，请重新登录后再试"
                        )
                        return@launch
                    }
                    _subUi.value = _subUi.value.copy(
                        pricingLoading = false,
                        pricingReady = false,
                        notice = "获取价格失败，请稍后重试（${resp.code()}）"
                    )
                    return@launch
                }

                val body = resp.body()
                if (body?.ok == true) {
                    // Null prices count as 0.0, so a response counts as priced only if at least
                    // one current price is above zero; all three null or zero is rejected.
                    val hasPrice = listOf(
                        body.lifetimeCurrentPrice,
                        body.monthlyCurrentPrice,
                        body.yearlyCurrentPrice
                    ).any { (it ?: 0.0) > 0.0 }
                    if (!hasPrice) {
                        _subUi.value = _subUi.value.copy(
                            pricingLoading = false,
                            pricingReady = false,
                            notice = "价格配置异常，请稍后重试"
                        )
                        return@launch
                    }

                    // Original prices are formatted and stored too, but they play no part in the
                    // check above.
                    _subUi.value = _subUi.value.copy(
                        pricingLoading = false,
                        pricingReady = true,
                        festivalActive = body.festival,
                        lifetimeCurrentPrice = formatPrice(body.lifetimeCurrentPrice),
                        monthlyCurrentPrice = formatPrice(body.monthlyCurrentPrice),
                        yearlyCurrentPrice = formatPrice(body.yearlyCurrentPrice),
                        lifetimeOriginalPrice = formatPrice(body.lifetimeOriginalPrice),
                        monthlyOriginalPrice = formatPrice(body.monthlyOriginalPrice),
                        yearlyOriginalPrice = formatPrice(body.yearlyOriginalPrice)
                    )
                } else {
                    val msg = body?.toString() ?: "价格接口返回为空"
                    _subUi.value = _subUi.value.copy(pricingLoading = false, pricingReady = false, notice = msg)
                }
            } catch (e: Throwable) {
                val em = e.message ?: ""
                // Classifies by message substring, ignoring case: a message containing "timeout"
                // gets the connection notice, while any other message, or a missing one, gets the
                // generic notice.
                val shortMsg = when {
                    em.contains("Unable to resolve host", ignoreCase = true) ||
                        em.contains("timeout", ignoreCase = true) ||
                        em.contains("Failed to connect", ignoreCase = true) ->
                        "网络异常，请检查连接后重试"
                    else -> "获取价格失败，请稍后重试"
                }
                _subUi.value = _subUi.value.copy(pricingLoading = false, pricingReady = false, notice = shortMsg)
            }
        }
    }
}
