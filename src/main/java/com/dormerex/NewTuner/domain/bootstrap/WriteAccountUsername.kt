/*
 * Stores the given display name under the account username key of the preferences being edited.
 */
package com.dormerex.NewTuner.domain.bootstrap

import androidx.datastore.preferences.core.MutablePreferences
import com.dormerex.NewTuner.data.PrefKeys

/**
 * 将显示名称写入账户名偏好项。
 */
internal suspend fun writeAccountUsername(
    preferences: MutablePreferences,
    displayName: String
) {
    preferences[PrefKeys.ACCOUNT_USERNAME] = displayName
}
