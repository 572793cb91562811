/*
 * Writes every candidate's JSON value into the preferences through PrefsBackupRestorer.
 */
package com.dormerex.NewTuner.data.auth

import androidx.datastore.preferences.core.MutablePreferences
import org.json.JSONObject

private fun applyCandidatePrefs(
    prefs: MutablePreferences,
    candidates: List<BackupPref>,
    ds: JSONObject,
) {
    for (pref in candidates) {
        // ds.get throws JSONException for an absent label, so every candidate must exist in ds.
        val value = ds.get(pref.label)
        PrefsBackupRestorer.applyToPreferences(prefs, pref, value)
    }
}
