/*
 * Saves an automatically chosen bpm under the metronome bpm preference key and logs any failure
 * instead of rethrowing it.
 */
package com.dormerex.NewTuner.ui.metronome

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit

import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.logging.AppLog

internal suspend fun writeAutoBpm(store: DataStore<Preferences>, newBpm: Int) {
  // Any exception from the edit ends here and is logged with the attempted bpm attached, so
  // callers never see it.
  runCatching {
    store.edit { prefs ->
      prefs[PrefKeys.METRONOME_BPM] = newBpm
    }
  }.onFailure { err ->
    AppLog.e(
      "MetronomeBgPlayback",
      AppLog.Opts(
        extras = mapOf("action" to "writeAutoBpm", "newBpm" to newBpm),
        throwable = err
      )
    ) { "write auto bpm failed" }
  }
}
