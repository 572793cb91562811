/*
 * Streams audio from a native SF3 synthesizer into an AudioTrack on a coroutine, and logs through
 * a private gate that applies AppLog's filtering rules before emitting. runSf3RenderLoop keeps
 * asking NativeBridge to fill an interleaved stereo 16-bit buffer and writes it to the track. It
 * stops when the scope is cancelled, when the shared Sf3InstrumentPlayer.renderGen stops matching
 * the caller's generation, or when a write fails, and then tears the track down.
 */
package com.dormerex.NewTuner.audio

import android.media.AudioTrack
import com.dormerex.NewTuner.NativeBridge
import com.dormerex.NewTuner.logging.AppLog
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

private const val SF3_TAG = "Sf3SynthGlobal"

/**
 * Logs under the "Sf3SynthGlobal" tag, honouring AppLog's enable switch, level,
 * once-keys, every-nth, sampling, burst, min-interval and dedup rules.
 */
private inline fun logSf3(level: AppLog.Level = AppLog.Level.INFO, msg: () -> String) {
    val log = AppLog
    val opts = AppLog.Opts()
    val cfg = log.cfg
    // The message lambda is never invoked for disabled or below-level logging, so building the
    // text costs nothing there.
    if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled(SF3_TAG, level)) return
    val now = System.currentTimeMillis()
    val key = opts.key ?: "$SF3_TAG:${level.name}"
    // Without an opts key, every message at one level shares this state, so burst tokens and
    // intervals are counted per tag and level.
    val state = log.states.getOrPut(key) {
        AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
    }
    opts.onceKey?.let {
        if (!AppLog.onceKeys.add(it)) return
    }
    opts.everyNth?.let {
        if (state.counter.incrementAndGet() % maxOf(1, it) != 0) return
    }
    val sample = opts.sample ?: cfg.sampling[level]
    if (sample != null && sample >= 0.0 && sample <= 1.0 && ThreadLocalRandom.current().nextDouble() > sample) return
    // A token bucket: with burstAllow 3, the fourth call in a window takes tokens from 0 to -1,
    // the increment puts it back to 0, and the call counts as suppressed.
    if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
        if (now - state.windowStart.get() >= cfg.burstWindowMs) {
            state.windowStart.set(now)
            state.tokens.set(cfg.burstAllow)
        }
        if (state.tokens.getAndDecrement() <= 0) {
            state.tokens.incrementAndGet()
            state.suppressed.incrementAndGet()
            return
        }
    }
    val minInterval = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
    if (minInterval > 0L && now - state.lastTs.get() < minInterval) {
        state.suppressed.incrementAndGet()
        return
    }
    // Within the dedup window, text identical to the last message stored for this key is dropped.
    if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
        val text = msg()
        if (text == log.lastMsgMap[key]) {
            state.suppressed.incrementAndGet()
            return
        }
        log.emitWithState(level, SF3_TAG, opts, now, state, key, text)
        return
    }
    log.emitWithState(level, SF3_TAG, opts, now, state, key, msg())
}

/**
 * Owns the given track: it is released on every exit path, including cancellation and errors.
 */
internal suspend fun CoroutineScope.runSf3RenderLoop(
    framesPerBuffer: Int,
    myGen: Long,
    at: AudioTrack
) {
    // Two shorts per frame, for interleaved left and right samples.
    val ss = ShortArray(framesPerBuffer * 2)
    try {
        var dbgCounter = 0
        // The generation check lets a newer loop retire this one without cancelling the scope.
        while (isActive && Sf3InstrumentPlayer.renderGen.get() == myGen) {
            val frames = NativeBridge.sf3RenderStereoS16(ss, framesPerBuffer)
            val samplesToWrite: Int
            // A non-positive frame count writes a full buffer of silence, so the track keeps
            // receiving data.
            if (frames <= 0) {
                ss.fill(0)
                samplesToWrite = ss.size
            } else {
                samplesToWrite = frames * 2
                // The peak is measured on every tenth rendered buffer, and only while notes are
                // active.
                if (Sf3InstrumentPlayer.activeNoteCount > 0 && (++dbgCounter % 10 == 0)) {
                    var mx = 0
                    val n = samplesToWrite.coerceAtMost(ss.size)
                    var i = 0
                    while (i < n) {
                        val v = Math.abs(ss[i].toInt())
                        if (v > mx) mx = v
                        i++
                    }
                    logSf3 { "sf3RenderStereoS16: frames=$frames maxAbs=$mx" }
                }
            }
            // The clamp stops a frame count above framesPerBuffer from writing past the buffer.
            val safe = samplesToWrite.coerceAtMost(ss.size)
            val written = at.write(ss, 0, safe)
            // A negative write result is an error code, and the loop ends there.
            if (written < 0) {
                logSf3(AppLog.Level.ERROR) { "AudioTrack.write error=$written (gen=$myGen), stop render loop" }
                break
            }
        }
    } catch (ise: IllegalStateException) {
        logSf3(AppLog.Level.ERROR) { "AudioTrack.write IllegalStateException: ${ise.message} (gen=$myGen)" }
    } catch (t: Throwable) {
        logSf3(AppLog.Level.ERROR) { "Render loop crashed: ${t.message} (gen=$myGen)" }
    } finally {
        // Each teardown call is guarded separately, so a failure in one does not skip the rest,
        // including release.
        try { at.pause() } catch (_: Throwable) {}
        try { at.stop() } catch (_: Throwable) {}
        try { at.flush() } catch (_: Throwable) {}
        try { at.release() } catch (_: Throwable) {}
        logSf3(AppLog.Level.INFO) { "Render loop ended (gen=$myGen)" }
    }
}
