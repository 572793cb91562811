/*
 * Overwrites both the avatar URL and the local avatar path in a DataStore preferences edit with
 * the values given at construction, replacing anything stored before.
 */
package com.dormerex.NewTuner.domain.bootstrap

import androidx.datastore.preferences.core.MutablePreferences
import com.dormerex.NewTuner.data.PrefKeys

internal class AvatarBootstrapSyncAfterBootstrap9(
    private val avatarUrlFromDb: String,
    private val keepLocal: String?
) {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences[PrefKeys.ACCOUNT_AVATAR_URL] = avatarUrlFromDb
        preferences[PrefKeys.AVATAR_LOCAL_PATH] = keepLocal!!
    }
}
