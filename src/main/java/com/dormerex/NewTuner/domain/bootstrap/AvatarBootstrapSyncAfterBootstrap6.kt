/*
 * Writes the avatar URL into a DataStore preferences edit, then either keeps the given local path
 * or drops the stored one.
 */
package com.dormerex.NewTuner.domain.bootstrap

import androidx.datastore.preferences.core.MutablePreferences
import com.dormerex.NewTuner.data.PrefKeys

internal class AvatarBootstrapSyncAfterBootstrap6(
    private val avatarUrlFromDb: String,
    private val keepLocal: String?
) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[PrefKeys.ACCOUNT_AVATAR_URL] = avatarUrlFromDb
        // isNullOrBlank treats null, empty and whitespace-only values alike, so each of them
        // clears AVATAR_LOCAL_PATH.
        if (!keepLocal.isNullOrBlank()) {
            preferences[PrefKeys.AVATAR_LOCAL_PATH] = keepLocal
        } else {
            preferences.remove(PrefKeys.AVATAR_LOCAL_PATH)
        }
    }
}
