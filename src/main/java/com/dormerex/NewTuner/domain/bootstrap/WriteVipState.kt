/*
 * Applies a final VIP level and end time to a DataStore edit, keeping or clearing the level and
 * expiry keys as a pair by level.
 */
package com.dormerex.NewTuner.domain.bootstrap

import androidx.datastore.preferences.core.MutablePreferences
import com.dormerex.NewTuner.data.PrefKeys

/**
 * 将 VIP 状态写入 DataStore。
 *
 * 写入规则：
 * - vipLevel == null：清除 vipLevel 与过期时间
 * - vipLevel == 9：写入等级 9，并清除过期时间
 * - vipLevel == 0：过期时间晚于当前时间时写入等级与过期时间，否则两者都清除
 * - 其它非空：写入 vipLevel，有过期时间时一并写入
 */
internal suspend fun writeVipState(
    prefs: MutablePreferences,
    finalVipLevel: Int?,
    finalVipEndMs: Long?
) {
    // The clock is read once and compared only in the level-0 branch.
    val nowMs = System.currentTimeMillis()
    when {
        finalVipLevel == null -> {
            prefs.remove(PrefKeys.VIP_LEVEL)
            prefs.remove(PrefKeys.VIP_EXPIRES_AT_MS)
        }

        finalVipLevel == 9 -> {
            prefs[PrefKeys.VIP_LEVEL] = 9
            // 等级 9 不保存过期时间
            prefs.remove(PrefKeys.VIP_EXPIRES_AT_MS)
        }

        finalVipLevel == 0 -> {
            val endMs = finalVipEndMs
            // The comparison is strict, e.g. an end of now + 1000 ms is stored, while an end equal
            // to now clears both keys.
            if (endMs != null && endMs > nowMs) {
                // 过期时间晚于当前时间：写入等级与过期时间
                prefs[PrefKeys.VIP_LEVEL] = 0
                prefs[PrefKeys.VIP_EXPIRES_AT_MS] = endMs
            } else {
                // 过期时间缺失或不晚于当前时间：清除，避免残留脏状态
                prefs.remove(PrefKeys.VIP_LEVEL)
                prefs.remove(PrefKeys.VIP_EXPIRES_AT_MS)
            }
        }

        else -> {
            // When no end time is given, an expiry already stored under the key is left in place
            // rather than removed.
            prefs[PrefKeys.VIP_LEVEL] = finalVipLevel
            // 有过期时间时一并写入
            finalVipEndMs?.let { prefs[PrefKeys.VIP_EXPIRES_AT_MS] = it }
        }
    }
}
