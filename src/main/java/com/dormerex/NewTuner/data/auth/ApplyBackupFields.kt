/*
 * Copies each listed backup field found in the JSON object into the preferences through
 * PrefsBackupRestorer.applyToPreferences.
 */
package com.dormerex.NewTuner.data.auth

import androidx.datastore.preferences.core.MutablePreferences
import org.json.JSONObject

private fun applyBackupFields(
    prefs: MutablePreferences,
    fields: Set<BackupPref>,
    ds: JSONObject,
) {
    for (field in fields) {
        // Missing keys and JSON nulls are skipped, so those preferences keep their current values.
        if (!ds.has(field.label) || ds.isNull(field.label)) continue
        val value = ds.get(field.label)
        PrefsBackupRestorer.applyToPreferences(prefs, field, value)
    }
}
