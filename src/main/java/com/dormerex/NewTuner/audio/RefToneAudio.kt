/*
 * Plays one reference tone at a time, and play always stops the current tone first. Instrument
 * waveforms go to the SF3 sample player when it can be made ready. Every other waveform, and any
 * instrument that falls back, goes to the native engine or to a coroutine that writes synthesized
 * PCM to an AudioTrack. samplePrewarmState shows observers the SF3 loading result, and isPlaying
 * follows play and stop.
 */
package com.dormerex.NewTuner.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import com.dormerex.NewTuner.NativeBridge
import com.dormerex.NewTuner.logging.AppLog
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** SF3 乐器采样的预热状态 */
enum class SamplePrewarmState { IDLE, LOADING, READY, FAILED }

/**
 * 参考音：SINE..TRIANGLE 由原生音频引擎按波形合成（“软解”或原生引擎起不来时由 [runSoftTone] 在 Kotlin 中合成），
 * 乐器音色由 [Sf3InstrumentPlayer] 播放；采样不可用时回退为正弦波。
 */
class RefToneAudio {
    private val _samplePrewarmState = MutableStateFlow(SamplePrewarmState.IDLE)
    val samplePrewarmState: StateFlow<SamplePrewarmState> = _samplePrewarmState.asStateFlow()

    @Volatile var isPlaying = false
        private set
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Job of the software tone coroutine; it is null whenever the native engine or the sample
     * player is the one sounding.
     */
    private var softTone: Job? = null

    /** 预先加载 SF3 音色并选好 [wave] 的乐器，返回是否可用。 */
    fun preWarmSampleMode(ctx: Context, wave: WaveformType): Boolean {
        // Once READY, later calls return true without calling ensureReady again; after IDLE or
        // FAILED, each call tries again.
        if (_samplePrewarmState.value != SamplePrewarmState.READY) {
            _samplePrewarmState.value = SamplePrewarmState.LOADING
            _samplePrewarmState.value =
                if (Sf3InstrumentPlayer.ensureReady(ctx)) SamplePrewarmState.READY else SamplePrewarmState.FAILED
        }
        return _samplePrewarmState.value == SamplePrewarmState.READY
    }

    /** 以 [freqHz] 播放参考音；[eq] 时按等响曲线调整音量；[software] 为发声引擎“软解”。 */
    fun play(ctx: Context, freqHz: Float, wave: WaveformType, eq: Boolean, software: Boolean) {
        stop()
        // Entries declared after TRIANGLE count as instruments, so the declaration order of the
        // enum matters here.
        val isInstrument = wave.ordinal > WaveformType.TRIANGLE.ordinal
        if (isInstrument && preWarmSampleMode(ctx, wave)) {
            Sf3InstrumentPlayer.noteOn(freqHz, wave)
        } else {
            // An instrument whose samples could not be made ready plays as SINE, so a tone still
            // sounds.
            val w = if (isInstrument) WaveformType.SINE else wave
            val gainDb = if (eq) EqShared.gainDbAt(freqHz.toDouble(), w) else 0.0
            // With eq off, gainDb is 0.0 and amp is BASE_AMP times dbToLin(0.0); whatever the
            // equal-loudness gain, the result is clamped to 0..1.
            val amp = (BASE_AMP * EqShared.dbToLin(gainDb)).toFloat().coerceIn(0f, 1f)
            // A false result from startAudioEngine, like the software setting, sends the tone to
            // runSoftTone instead.
            if (!software && NativeBridge.startAudioEngine(48_000, 2, 192)) {
                NativeBridge.setWaveform(w.ordinal)
                NativeBridge.setFrequency(freqHz)
                NativeBridge.setAmplitude(amp)
            } else {
                if (!software) AppLog.w("RefToneAudio") { "audio engine did not start, software tone" }
                softTone = scope.launch { runSoftTone(freqHz, w, amp) }
            }
        }
        isPlaying = true
    }

    fun stop() {
        // Silences every path whichever one play used: it cancels the software coroutine, sets the
        // native amplitude to zero with failures ignored, and releases all sampler notes.
        isPlaying = false
        softTone?.cancel()
        softTone = null
        runCatching { NativeBridge.setAmplitude(0f) }
        Sf3InstrumentPlayer.allNotesOff()
    }

    private companion object {
        const val BASE_AMP = 0.5
        const val SAMPLE_RATE = 48_000
        const val FRAMES = 256
    }

    /** 软解：按 [wave] 合成 16 位单声道 PCM 写入 AudioTrack，直到协程取消。 */
    private fun CoroutineScope.runSoftTone(freqHz: Float, wave: WaveformType, amp: Float) {
        // If the track cannot be built or started, the error is logged and the coroutine returns
        // without sound.
        val at = runCatching {
            // The buffer is the platform minimum, or FRAMES × 2 bytes × 2 = 1024 bytes if that is
            // larger.
            val minBuf = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
            AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build())
                .setAudioFormat(
                    AudioFormat.Builder().setSampleRate(SAMPLE_RATE).setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build()
                ).setBufferSizeInBytes(maxOf(minBuf, FRAMES * 2 * 2)).build().apply { play() }
        }.getOrElse { AppLog.e("RefToneAudio") { "software tone: ${it.message}" }; return }
        val pcm = ByteArray(FRAMES * 2)
        // dt is the phase step per sample as a fraction of one cycle; at 440 Hz it is 440 / 48000
        // ≈ 0.00917, about 109 samples per period.
        val dt = freqHz / SAMPLE_RATE.toDouble()
        var ph = 0.0
        try {
            while (isActive) {
                for (i in 0 until FRAMES) {
                    val s = when (wave) {
                        WaveformType.SQUARE -> if (ph < 0.5) 1.0 else -1.0
                        WaveformType.SAW -> 2 * ph - 1
                        // At ph 0, 0.25, 0.5 and 0.75 this gives 0, 1, 0 and −1, so the triangle
                        // starts at zero like the sine.
                        WaveformType.TRIANGLE -> 4 * abs((ph + 0.75) % 1.0 - 0.5) - 1
                        else -> sin(2 * PI * ph)
                    }
                    // With amp 0.5, a full-scale sample gives 0.5 × 32767 → 16383; the low byte is
                    // written first, then the high byte (little-endian).
                    val v = (s * amp * Short.MAX_VALUE).toInt()
                    pcm[2 * i] = v.toByte()
                    pcm[2 * i + 1] = (v shr 8).toByte()
                    // The phase wraps into [0, 1) at every sample, so long playback keeps its
                    // precision.
                    ph = (ph + dt) % 1.0
                }
                // The byte-array write blocks until there is room, which paces the loop; a
                // negative result is an error code and ends playback.
                if (at.write(pcm, 0, pcm.size) < 0) break
            }
        } finally {
            // stop may throw if the track is not playing, so it is wrapped; release still runs.
            runCatching { at.stop() }
            at.release()
        }
    }
}

/** 调音页与欢迎页预热共用的参考音实例 */
val sharedRefToneAudio = RefToneAudio()

/** 设置中的波形/乐器名 -> [WaveformType]；未知名字为正弦波。 */
fun waveformOf(label: String): WaveformType = when (label) {
    "方波" -> WaveformType.SQUARE
    "三角波" -> WaveformType.TRIANGLE
    "锯齿波" -> WaveformType.SAW
    "钢琴" -> WaveformType.PIANO
    "吉他" -> WaveformType.GUITAR
    else -> WaveformType.SINE
}
