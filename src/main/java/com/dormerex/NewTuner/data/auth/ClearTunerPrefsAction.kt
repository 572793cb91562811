/*
 * Removes every listed BackupPref key from the preferences passed to invoke; an empty set changes
 * nothing.
 */
package com.dormerex.NewTuner.data.auth

import androidx.datastore.preferences.core.MutablePreferences

internal class ClearTunerPrefsAction(
    private val fields: Set<BackupPref>,
) {
    suspend operator fun invoke(p: MutablePreferences) {
        fields.forEach { f -> p.remove(f.key) }
    }
}
