/*
 * Removes both the avatar URL key and the local avatar path key from a preferences edit; a key
 * that is already absent leaves the edit unchanged.
 */
package com.dormerex.NewTuner.domain.bootstrap

import androidx.datastore.preferences.core.MutablePreferences
import com.dormerex.NewTuner.data.PrefKeys

internal class AvatarBootstrapSyncAfterBootstrap2 {
    suspend operator fun invoke(preferences: MutablePreferences) {
        preferences.remove(PrefKeys.ACCOUNT_AVATAR_URL)
        preferences.remove(PrefKeys.AVATAR_LOCAL_PATH)
    }
}
