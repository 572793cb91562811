/*
 * Writes the avatar URL and the new local avatar path, both given at construction, into a
 * DataStore preferences edit, overwriting whatever those keys held before.
 */
package com.dormerex.NewTuner.domain.bootstrap

import androidx.datastore.preferences.core.MutablePreferences
import com.dormerex.NewTuner.data.PrefKeys

internal class AvatarBootstrapSyncAfterBootstrap12(
    private val avatarUrlFromDb: String,
    private val newLocalPath: String
) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[PrefKeys.ACCOUNT_AVATAR_URL] = avatarUrlFromDb
        preferences[PrefKeys.AVATAR_LOCAL_PATH] = newLocalPath
    }
}
