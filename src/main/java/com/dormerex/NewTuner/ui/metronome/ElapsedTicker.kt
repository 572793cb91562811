/*
 * Runs while the shared state reports playing. Every 200 ms it raises elapsedMs to the wall-clock
 * time since startRealtimeMs. At most once every 3 seconds it writes a non-forced checkpoint
 * through flushDeltaLocked. The loop ends on the first pass that finds isPlaying false.
 */
package com.dormerex.NewTuner.ui.metronome

import android.os.SystemClock
import kotlinx.coroutines.delay
import kotlin.math.max

internal suspend fun MetronomeBgPlayback.elapsedTicker() {
        while (true) {
            val now = _state.value
            if (!now.isPlaying) break
            val realtime = SystemClock.elapsedRealtime()
            // 计时口径：从“计时起点”开始累计；若未设定起点则为 0。
            val elapsed = if (now.startRealtimeMs > 0L) {
                (realtime - now.startRealtimeMs).coerceAtLeast(0L)
            } else {
                0L
            }
            // 推进 elapsedMs（只增不减，仅在播放中更新）
            while (true) {
                val cur = _state.value
                // Taking max means a late tick never lowers elapsedMs. If playback stopped between
                // the reads, the state is kept unchanged, so a stopped session's frozen elapsed
                // survives.
                val next = if (cur.isPlaying) cur.copy(elapsedMs = max(cur.elapsedMs, elapsed)) else cur
                // Compare-and-set is retried so that a concurrent writer, such as a beat callback,
                // is not overwritten between the read and the write.
                if (_state.compareAndSet(cur, next)) break
            }
            // 定期 checkpoint（不必每 200ms 写一次）
            val store = dataStore
            if (store != null) {
                val dt = realtime - lastCheckpointRealtimeMs
                if (dt >= 3_000L) {
                    lastCheckpointRealtimeMs = realtime
                    flushDeltaLocked(ds = store, elapsedMsNow = elapsed, bar1BasedNow = _state.value.bar1Based, force = false)
                }
            }
            delay(200)
        }
    }
