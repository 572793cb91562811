/*
 * Turns each DataStore Preferences snapshot into a VIP flag and emits it downstream; emit casts
 * every incoming value to Preferences, so the upstream flow must carry Preferences.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.datastore.preferences.core.Preferences
import com.dormerex.NewTuner.data.PrefKeys
import kotlinx.coroutines.flow.FlowCollector

/**
 * 将 DataStore 的 [Preferences] 映射为 [Boolean]。
 */
class RememberIsVipCollector<T>(
    private val thisUnsafeFlow: FlowCollector<Boolean>
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        val prefs = value as Preferences
        val vipLevel = prefs[PrefKeys.VIP_LEVEL]
        val expiresAt = prefs[PrefKeys.VIP_EXPIRES_AT_MS]
        val now = System.currentTimeMillis()
        val isVip = when {
            vipLevel == 9 -> true
            // Levels 1 and 2 count as VIP when no expiry is stored or it has not passed, while
            // level 0 needs a stored expiry; e.g. expiresAt = now + 1000 gives true.
            vipLevel == 1 || vipLevel == 2 -> expiresAt == null || now <= expiresAt
            vipLevel == 0 -> expiresAt != null && now <= expiresAt
            else -> false
        }
        thisUnsafeFlow.emit(isVip)
    }
}
