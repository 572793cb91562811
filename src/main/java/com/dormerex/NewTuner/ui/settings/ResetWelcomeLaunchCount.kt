/*
 * Mutates preferences passed in by a DataStore edit transaction.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.datastore.preferences.core.MutablePreferences
import com.dormerex.NewTuner.data.PrefKeys

/**
 * 清空所有偏好设置，若给出 WelcomeLaunchCount 则将其写回保留。
 */
internal suspend fun resetWelcomeLaunchCount(preferences: MutablePreferences, welcomeLaunchCount: Int?) {
    // Clearing first means the count written next is the only entry that remains.
    preferences.clear()
    welcomeLaunchCount?.let { preferences[PrefKeys.WELCOME_LAUNCH_COUNT] = it }
}
