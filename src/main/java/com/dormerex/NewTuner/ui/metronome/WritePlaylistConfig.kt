/*
 * Writes a PlaylistConfig into the given mutable preferences, one metronome key per config field,
 * so a DataStore edit can apply a playlist's settings in one pass. The fields are handled
 * independently, and setOrRemove decides for each key whether to write it or delete it.
 */
package com.dormerex.NewTuner.ui.metronome

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences

import com.dormerex.NewTuner.data.PrefKeys

internal class WritePlaylistConfig(private val cfg: PlaylistConfig) {
    suspend fun invoke(prefs: MutablePreferences) {
        // Missing values clear the stored key instead of keeping the old one.
        fun <T> setOrRemove(k: Preferences.Key<T>, v: T?) {
            // The key fixes T, so each config field must match its key's value type. In the else
            // branch v is smart-cast to non-null.
            if (v == null) prefs.remove(k) else prefs[k] = v
        }
        setOrRemove(PrefKeys.METRONOME_BEAT_PATTERN, cfg.beatPattern)
        setOrRemove(PrefKeys.METRONOME_BPM, cfg.bpm)
        setOrRemove(PrefKeys.METRONOME_TS_NUM, cfg.tsNum)
        setOrRemove(PrefKeys.METRONOME_TS_DEN, cfg.tsDen)
        setOrRemove(PrefKeys.METRONOME_AUTO_ENABLED, cfg.autoEnabled)
        setOrRemove(PrefKeys.METRONOME_AUTO_MODE, cfg.autoMode)
        setOrRemove(PrefKeys.METRONOME_AUTO_EVERY_MS, cfg.autoEveryMs)
        setOrRemove(PrefKeys.METRONOME_AUTO_EVERY_BARS, cfg.autoEveryBars)
        setOrRemove(PrefKeys.METRONOME_AUTO_STEP_BPM_BARS, cfg.autoStepBpmBars)
        setOrRemove(PrefKeys.METRONOME_AUTO_STEP_BPM_TIME, cfg.autoStepBpmTime)
        setOrRemove(PrefKeys.METRONOME_BEAT_SUBDIV, cfg.beatSubdiv)
    }
}
