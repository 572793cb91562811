/*
 * Stores a non-blank avatar URL in the mutable preferences, removing the key when null or blank.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.datastore.preferences.core.MutablePreferences
import com.dormerex.NewTuner.data.PrefKeys

internal fun persistAvatarUrl(mp: MutablePreferences, url: String?) {
    if (!url.isNullOrBlank()) {
        mp[PrefKeys.ACCOUNT_AVATAR_URL] = url
    } else {
        mp.remove(PrefKeys.ACCOUNT_AVATAR_URL)
    }
}
