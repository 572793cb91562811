/*
 * Runs the playback delta flush with force set, under a timeout, using a frozen elapsed time and
 * the snapshot's bar number.
 */
package com.dormerex.NewTuner.ui.metronome

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences

import com.dormerex.NewTuner.logging.AppLog

import kotlinx.coroutines.withTimeout

internal suspend fun checkpointNowBlocking(
    timeoutMs: Long,
    ds: DataStore<Preferences>,
    frozenElapsedMs: Long,
    snap: MetronomeBgPlayback.State,
) {
    val r = runCatching {
        withTimeout(timeoutMs) {
            MetronomeBgPlayback.flushDeltaLocked(ds, frozenElapsedMs, snap.bar1Based, force = true)
        }
    }
    // Any failure, including the timeout, is caught by runCatching and only logged with its
    // timeout, elapsed time and bar, so the caller always continues.
    r.exceptionOrNull()?.let { e ->
        AppLog.e(
            "MetronomeBgPlayback",
            AppLog.Opts(throwable = e, extras = mapOf("action" to "checkpointNowBlocking_failed", "timeoutMs" to timeoutMs, "elapsedMs" to frozenElapsedMs, "bar1Based" to snap.bar1Based))
        ) { "checkpointNowBlocking failed" }
    }
}
