/*
 * Removes the stored account name, avatar URL and local path, and VIP level and expiry from the
 * caller's mutable preferences.
 */
package com.dormerex.NewTuner.data.auth

import androidx.datastore.preferences.core.MutablePreferences
import com.dormerex.NewTuner.data.PrefKeys

internal suspend fun clearAuthPrefs(mp: MutablePreferences) {
    mp.remove(PrefKeys.ACCOUNT_USERNAME)
    mp.remove(PrefKeys.ACCOUNT_AVATAR_URL)
    mp.remove(PrefKeys.AVATAR_LOCAL_PATH)
    mp.remove(PrefKeys.VIP_LEVEL)
    mp.remove(PrefKeys.VIP_EXPIRES_AT_MS)
}
