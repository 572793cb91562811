/*
 * Writes a non-blank avatar local path into preferences, or removes the key for null or blank
 * input.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.datastore.preferences.core.MutablePreferences
import com.dormerex.NewTuner.data.PrefKeys

// 持久化/清除头像本地路径

internal fun persistAvatarLocalPath(mp: MutablePreferences, path: String?) {
    if (!path.isNullOrBlank()) {
        mp[PrefKeys.AVATAR_LOCAL_PATH] = path
    } else {
        mp.remove(PrefKeys.AVATAR_LOCAL_PATH)
    }
}
