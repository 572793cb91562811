/*
 * Stores the account display name in an open preferences edit, replacing any earlier value.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.datastore.preferences.core.MutablePreferences
import com.dormerex.NewTuner.data.PrefKeys

/** 写入账号的显示名 */
internal fun persistDisplayName(p: MutablePreferences, name: String) {
    p[PrefKeys.ACCOUNT_USERNAME] = name
}
