/*
 * Hands off to the playback delta flush with force false and, unlike the blocking checkpoint, no
 * timeout.
 */
package com.dormerex.NewTuner.ui.metronome

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences

internal suspend fun scheduleCheckpointIfNeeded(
    ds: DataStore<Preferences>,
    elapsedMs: Long,
    bar1Based: Int,
) {
    MetronomeBgPlayback.flushDeltaLocked(ds, elapsedMs, bar1Based, false)
}
