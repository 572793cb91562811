/*
 * Writes the account avatar address into an open preferences edit, or removes the saved one.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.datastore.preferences.core.MutablePreferences
import com.dormerex.NewTuner.data.PrefKeys

/** 非空则写入头像地址，否则移除已保存的头像地址 */
private fun persistAvatarUrl(p: MutablePreferences, url: String?) {
    // Empty or whitespace-only addresses also delete the key.
    if (!url.isNullOrBlank()) p[PrefKeys.ACCOUNT_AVATAR_URL] = url
    else p.remove(PrefKeys.ACCOUNT_AVATAR_URL)
}
