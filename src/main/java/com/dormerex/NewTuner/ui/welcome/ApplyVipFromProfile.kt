package com.dormerex.NewTuner.ui.welcome

import androidx.datastore.preferences.core.MutablePreferences
import com.dormerex.NewTuner.data.PrefKeys

/**
 * The level is always written; for 1 or 2, a null expiry keeps the old value.
 */
internal fun MutablePreferences.applyVipFromProfile(vipFromProfile: Int, expFromProfile: Long?) {
    this[PrefKeys.VIP_LEVEL] = vipFromProfile
    when (vipFromProfile) {
        1, 2 -> {
            // Store the expiry timestamp when the profile provides one
            expFromProfile?.let { this[PrefKeys.VIP_EXPIRES_AT_MS] = it }
        }
        // Level 9 drops any stored expiry.
        9 -> {
            remove(PrefKeys.VIP_EXPIRES_AT_MS)
        }
        // Other levels leave the stored expiry untouched
    }
}
