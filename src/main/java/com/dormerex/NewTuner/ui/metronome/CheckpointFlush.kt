/*
 * Forces a delta flush to the preference store for a checkpoint, using the caller's frozen elapsed
 * time and the snapshot's bar.
 */
package com.dormerex.NewTuner.ui.metronome

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences

private suspend fun checkpointFlush(
  store: DataStore<Preferences>,
  frozenElapsedMs: Long,
  snap: MetronomeBgPlayback.State,
) {
  MetronomeBgPlayback.flushDeltaLocked(
    ds = store,
    elapsedMsNow = frozenElapsedMs,
    bar1BasedNow = snap.bar1Based,
    force = true
  )
}
