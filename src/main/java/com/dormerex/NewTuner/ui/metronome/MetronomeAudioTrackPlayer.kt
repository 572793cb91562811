package com.dormerex.NewTuner.ui.metronome

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import com.dormerex.NewTuner.logging.AppLog
import com.dormerex.NewTuner.ui.metronome.MetronomeViewModel.AutoMode
import com.dormerex.NewTuner.ui.metronome.MetronomeViewModel.BeatAccent
import kotlin.math.PI
import kotlin.math.exp
import kotlin.math.sin

private const val LOG_TAG_PLAYER = "MetronomePlayer"

private const val LOG_TAG_WAV = "MetronomeWav"

private val uiExtraDelayMs = 0L

/**
 * Convert an accumulating 32-bit [AudioTrack.getPlaybackHeadPosition] into a monotonic long.
 *
 * The audio server counter is unsigned 32-bit: we detect wraps and keep adding 2^32.
 */
private fun playbackHeadFrames(
    track: AudioTrack,
    state: HeadState,
): Long {
    // Masking keeps the value unsigned, e.g. Int -1 becomes 4294967295, not -1.
    val raw = track.playbackHeadPosition.toLong() and 0xFFFF_FFFFL
    if (raw < state.lastRaw) {
        state.wrap += 0x1_0000_0000L
    }
    state.lastRaw = raw
    return state.wrap + raw
}

/** Ceiling division; returns 0 for non-positive [n]. */
private fun ceilDiv(n: Long, d: Long): Long {
    if (n <= 0L) return 0L
    // E.g. n=5, d=2 gives 3; d must be positive.
    return (n + d - 1L) / d
}

/**
 * Renders metronome clicks (one PCM block per beat, subdivision clicks mixed in) into a streaming
 * [AudioTrack] on its own thread. Beats are reported to the callback as their block is queued;
 * writing is paced to real time so the queue stays a short lead ahead of the speaker.
 */
class MetronomeAudioTrackPlayer(context: Context) {

    @Volatile
    var isPlaying: Boolean = false
        private set

    @Volatile
    private var config: MetronomePlaybackConfig? = null

    @Volatile
    private var stopReason: StopReason = StopReason.USER

    @Volatile
    private var thread: Thread? = null

    fun start(cfg: MetronomePlaybackConfig, callback: MetronomePlayerCallback) {
        if (isPlaying) return
        config = cfg.sanitized()
        stopReason = StopReason.USER
        isPlaying = true
        Thread({ runLoop(callback) }, LOG_TAG_PLAYER).also { thread = it }.start()
    }

    /** Takes effect from the next beat. */
    fun updateConfig(cfg: MetronomePlaybackConfig) {
        config = cfg.sanitized()
    }

    fun stop(reason: StopReason) {
        stopReason = reason
        isPlaying = false
    }

    fun release() {
        stop(StopReason.USER)
        thread?.join(1000L)
        thread = null
    }

    private fun runLoop(callback: MetronomePlayerCallback) {
        val me = Thread.currentThread()
        var track: AudioTrack? = null
        try {
            val minBuf = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
            track = AudioTrack.Builder()
                .setAudioAttributes(
                    AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
                )
                .setAudioFormat(
                    AudioFormat.Builder().setSampleRate(SAMPLE_RATE).setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build()
                )
                .setTransferMode(AudioTrack.MODE_STREAM)
                .setBufferSizeInBytes(maxOf(minBuf, SAMPLE_RATE / 5 * 2))
                .build()
            track.play()
            val head = HeadState()
            val startNs = System.nanoTime()
            var framesQueued = 0L
            var bar = 1
            var beat = 1
            var bpm = config?.bpm ?: 120
            var lastAutoMs = 0L
            while (isPlaying && thread === me) {
                val cfg = config ?: break
                if (bpm != cfg.bpm && beat == 1) bpm = cfg.bpm
                val spec = MetronomeTempoStandard.build(bpm, cfg.timeSigNum, cfg.timeSigDen, cfg.accents)
                val beatFrames = ceilDiv((spec.beatMs * SAMPLE_RATE).toLong(), 1000L).toInt().coerceAtLeast(1)
                val block = renderBeat(cfg, spec.accentsPerBeat[(beat - 1).coerceIn(0, spec.beatsPerBar - 1)], beatFrames)

                // Pace: wait until the played position (the head, which cannot be ahead of the wall clock;
                // a host that counts written frames as played is held to it) is within LEAD_MS of the queued end.
                while (isPlaying && thread === me) {
                    val wallFrames = (System.nanoTime() - startNs) * SAMPLE_RATE / 1_000_000_000L
                    val played = minOf(playbackHeadFrames(track, head), wallFrames)
                    if (framesQueued - played <= LEAD_MS * SAMPLE_RATE / 1000) break
                    Thread.sleep(5L)
                }
                if (!isPlaying || thread !== me) break
                val beatMs = framesQueued * 1000L / SAMPLE_RATE
                callback.onMainBeat(bar, beat, beatMs + uiExtraDelayMs)
                track.write(block, 0, block.size)
                framesQueued += beatFrames

                if (beat >= spec.beatsPerBar) {
                    beat = 1
                    bar++
                    if (cfg.autoEnabled && cfg.autoMode == AutoMode.BARS && cfg.autoEveryBars > 0 &&
                        (bar - 1) % cfg.autoEveryBars == 0
                    ) bpm = applyAuto(bpm, cfg.autoStepBpmBars, callback)
                } else {
                    beat++
                }
                val nowMs = framesQueued * 1000L / SAMPLE_RATE
                if (cfg.autoEnabled && cfg.autoMode == AutoMode.TIME && cfg.autoEveryMs > 0L &&
                    nowMs - lastAutoMs >= cfg.autoEveryMs
                ) {
                    lastAutoMs = nowMs
                    bpm = applyAuto(bpm, cfg.autoStepBpmTime, callback)
                }
            }
        } catch (t: Throwable) {
            stopReason = StopReason.ERROR
            AppLog.e(LOG_TAG_PLAYER, AppLog.Opts(throwable = t)) { "metronome playback failed" }
        } finally {
            // A thread replaced by a newer start() leaves the new playback's state and callback alone.
            val current = thread === me
            if (current) isPlaying = false
            runCatching { track?.stop() }
            runCatching { track?.release() }
            if (current) callback.onStopped(stopReason)
        }
    }

    private fun applyAuto(bpm: Int, step: Int, callback: MetronomePlayerCallback): Int {
        val next = (bpm + step).coerceIn(10, 400)
        if (next != bpm) {
            config = config?.copy(bpm = next)
            callback.onAutoBpmApplied(next)
        }
        return next
    }

    /** One beat of 16-bit little-endian PCM: the main click plus the subdivision clicks. */
    private fun renderBeat(cfg: MetronomePlaybackConfig, accent: BeatAccent, frames: Int): ByteArray {
        val pcm = FloatArray(frames)
        if (accent != BeatAccent.REST) {
            val (freq, gain) = when (accent) {
                BeatAccent.STRONG -> 1760.0 to 0.9f
                BeatAccent.SECONDARY -> 1320.0 to 0.7f
                else -> 880.0 to 0.5f
            }
            mixClick(pcm, 0, freq, gain, cfg.soundType)
        }
        if (cfg.subdivisionEnabled) {
            for (offset in cfg.subdivision.offsetsInBeat()) {
                if (offset > 0f) mixClick(pcm, (offset * frames).toInt(), 660.0, 0.3f, cfg.soundType)
            }
        }
        val out = ByteArray(frames * 2)
        for (i in 0 until frames) {
            val v = (pcm[i].coerceIn(-1f, 1f) * Short.MAX_VALUE).toInt()
            out[2 * i] = (v and 0xFF).toByte()
            out[2 * i + 1] = (v shr 8 and 0xFF).toByte()
        }
        return out
    }

    /** A decaying tone: sine for ELECTRONIC, square for MECHANICAL, two-formant tone for VOICE. */
    private fun mixClick(pcm: FloatArray, at: Int, freq: Double, gain: Float, type: MetronomeSoundType) {
        val len = minOf(pcm.size - at, SAMPLE_RATE * CLICK_MS / 1000)
        for (i in 0 until len) {
            val t = i.toDouble() / SAMPLE_RATE
            val env = exp(-t * 60.0)
            val phase = 2 * PI * freq * t
            val wave = when (type) {
                MetronomeSoundType.ELECTRONIC -> sin(phase)
                MetronomeSoundType.MECHANICAL -> if (sin(phase) >= 0) 0.6 else -0.6
                MetronomeSoundType.VOICE -> 0.6 * sin(phase / 4) + 0.4 * sin(phase / 2)
            }
            pcm[at + i] += (wave * env * gain).toFloat()
        }
    }

    private companion object {
        const val SAMPLE_RATE = 44_100
        const val CLICK_MS = 40
        const val LEAD_MS = 60L
    }
}
