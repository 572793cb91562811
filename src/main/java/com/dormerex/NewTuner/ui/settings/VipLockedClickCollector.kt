/*
 * Emits "member" when the preferences hold any account state and "login" otherwise, casting each
 * incoming value to Preferences.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.datastore.preferences.core.Preferences
import com.dormerex.NewTuner.data.PrefKeys
import kotlinx.coroutines.flow.FlowCollector

/**
 * 根据登录/会员状态，将锁定资源的点击意图映射为「需要登录」或「需要会员」。
 */
class VipLockedClickCollector<T>(
    private val thisUnsafeFlow: FlowCollector<String>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val p = value as Preferences
        val username = p[PrefKeys.ACCOUNT_USERNAME]
        val vipLevel = p[PrefKeys.VIP_LEVEL]
        val expiresAt = p[PrefKeys.VIP_EXPIRES_AT_MS]
        // Any one of a non-blank username, a stored VIP level or a stored expiry counts as logged
        // in; e.g. a blank username with vipLevel 0 still gives "member".
        val isLoggedIn = !username.isNullOrBlank() || vipLevel != null || expiresAt != null
        thisUnsafeFlow.emit(if (isLoggedIn) "member" else "login")
    }
}
