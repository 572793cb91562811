/*
 * Plays one instrument note at a time through the native SF3 synth on channel 0, while a coroutine
 * render loop feeds a stereo 16-bit AudioTrack. ensureReady must succeed first: it loads the bank,
 * sets the bend range, starts the track and hands a new renderGen value to the loop. noteOn and
 * allNotesOff share lastKey and activeNoteCount under the object's lock. hzToMidiPitch turns any
 * frequency into a nearest MIDI note plus bend.
 */
package com.dormerex.NewTuner.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import com.dormerex.NewTuner.NativeBridge
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.ln
import kotlin.math.roundToInt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Hz → MIDI 音符号 + 14 位弯音值（中心 8192） */
internal fun hzToMidiPitch(
    freqHz: Double,
    a4Hz: Double,
    bendRangeSemis: Double,
): MidiPitch {
    // Non-positive input falls back to note 69 with a centered bend.
    if (freqHz <= 0.0 || a4Hz <= 0.0) return MidiPitch(69, 8192)

    // Example: 450 Hz against 440 gives midiFloat ≈ 69.389, so note 69 with offset +0.389; with
    // range 2 that is 8192 + 0.389·4096 ≈ 9786.
    val midiFloat = ln(freqHz / a4Hz) / ln(2.0) * 12.0 + 69.0
    val midi = midiFloat.roundToInt().coerceIn(0, 127)
    // This clamp matters when midi was pinned to 0 or 127, where the offset could exceed the bend
    // range.
    val offsetSemis = (midiFloat - midi).coerceIn(-bendRangeSemis, bendRangeSemis)

    // The 0.01 floor avoids division by zero for a zero range.
    val fourteenBit = (offsetSemis * (8192.0 / bendRangeSemis.coerceAtLeast(0.01)) + 8192.0).roundToInt()

    // A full positive offset yields 16384, which the clamp caps to 16383.
    return MidiPitch(midi, fourteenBit.coerceIn(0, 16383))
}

/**
 * SF3 乐器播放：原生 FluidSynth 合成，[runSf3RenderLoop] 把渲染结果写入 AudioTrack。
 * 每次 noteOn 前先停掉上一音；弯音范围 2 个半音，用于 A4 与十二平均律的偏差。
 */
object Sf3InstrumentPlayer {
    private const val SAMPLE_RATE = 48_000
    private const val FRAMES = 256
    private const val BEND_RANGE = 2
    private const val ASSET = "sf3/instruments.sf3"

    /** 渲染代号：加一即让旧的渲染循环退出 */
    val renderGen = AtomicLong(0)
    /**
     * Stays 0 or 1 here, because noteOn releases the previous note first.
     */
    @Volatile var activeNoteCount = 0
        private set
    @Volatile private var ready = false
    /**
     * -1 means no note is sounding.
     */
    private var lastKey = -1
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** 载入 SF3 音色库（assets/[ASSET]）并启动渲染；返回是否可用。 */
    @Synchronized
    fun ensureReady(ctx: Context): Boolean {
        if (ready) return true
        // A thrown native init counts as not ready, so a later call tries again.
        ready = runCatching { NativeBridge.sf3InitFromAsset(SAMPLE_RATE, ctx.assets, ASSET) }.getOrDefault(false)
        if (ready) {
            NativeBridge.sf3SetPitchBendRange(0, BEND_RANGE)
            val minBuf = AudioTrack.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT)
            // The buffer is at least 256 frames × 4 bytes per stereo 16-bit frame × 2 = 2048
            // bytes.
            val at = AudioTrack.Builder()
                .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build())
                .setAudioFormat(
                    AudioFormat.Builder().setSampleRate(SAMPLE_RATE).setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                        .setChannelMask(AudioFormat.CHANNEL_OUT_STEREO).build()
                ).setBufferSizeInBytes(maxOf(minBuf, FRAMES * 4 * 2)).build()
            at.play()
            // Each successful init takes a fresh generation, so any earlier loop holds a smaller
            // value.
            val gen = renderGen.incrementAndGet()
            scope.launch { runSf3RenderLoop(FRAMES, gen, at) }
        }
        return ready
    }

    /** 以 [wave] 的乐器音色发出 [freqHz]（标准 A4=440 下最近的 MIDI 音加弯音，故任意 A4 都准）。 */
    @Synchronized
    fun noteOn(freqHz: Float, wave: WaveformType) {
        if (!ready) return
        allNotesOff()
        // The reference is fixed at 440 Hz because freqHz already carries any A4 shift; A4 = 442
        // gives note 69 with bend ≈ 8514.
        val p = hzToMidiPitch(freqHz.toDouble(), 440.0, BEND_RANGE.toDouble())
        NativeBridge.sf3ProgramSelect(0, 0, programOf(wave))
        // Per-instrument volume is clamped into [0,1] before reaching the synth.
        NativeBridge.sf3SetVolume(0, EqShared.sf3BaseVolume(wave).toFloat().coerceIn(0f, 1f))
        NativeBridge.sf3PitchBend(0, p.bend)
        // Program, volume and bend are set before the note starts, so it sounds at the corrected
        // pitch; velocity is fixed at 100.
        NativeBridge.sf3NoteOn(0, p.note, 100)
        lastKey = p.note
        activeNoteCount = 1
    }

    @Synchronized
    fun allNotesOff() {
        // A failing native noteOff is ignored so the state below is still reset.
        if (lastKey >= 0) runCatching { NativeBridge.sf3NoteOff(0, lastKey) }
        lastKey = -1
        activeNoteCount = 0
    }

    /** General MIDI 音色号 */
    private fun programOf(wave: WaveformType): Int = when (wave) {
        // Types not listed, including PIANO and the four basic waves, fall to program 0.
        WaveformType.GUITAR, WaveformType.UKULELE -> 24
        WaveformType.BASS -> 33
        WaveformType.STRING, WaveformType.ERHU -> 40
        WaveformType.PIPA, WaveformType.RUAN -> 105
        WaveformType.ZHENG, WaveformType.GUQIN -> 107
        else -> 0
    }
}
