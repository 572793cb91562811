/*
 * Sets the avatar URL in a DataStore preferences edit, then either stores the optional local
 * avatar path or clears the stored one.
 */
package com.dormerex.NewTuner.domain.bootstrap

import androidx.datastore.preferences.core.MutablePreferences
import com.dormerex.NewTuner.data.PrefKeys

internal class AvatarBootstrapSyncAfterBootstrap16(
    private val avatarUrlFromDb: String,
    private val keepLocal: String?
) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[PrefKeys.ACCOUNT_AVATAR_URL] = avatarUrlFromDb
        // A null, empty or all-whitespace keepLocal removes the stored path instead of writing a
        // blank value.
        if (!keepLocal.isNullOrBlank()) {
            preferences[PrefKeys.AVATAR_LOCAL_PATH] = keepLocal
        } else {
            preferences.remove(PrefKeys.AVATAR_LOCAL_PATH)
        }
    }
}
