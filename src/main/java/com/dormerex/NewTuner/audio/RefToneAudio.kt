package com.dormerex.NewTuner.audio

import android.content.Context
import com.dormerex.NewTuner.NativeBridge
import com.dormerex.NewTuner.logging.AppLog
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** SF3 乐器采样的预热状态 */
enum class SamplePrewarmState { IDLE, LOADING, READY, FAILED }

/**
 * 参考音：SINE..TRIANGLE 由原生音频引擎按波形合成，乐器音色由 [Sf3InstrumentPlayer] 播放；
 * 采样不可用时回退为正弦波。
 */
class RefToneAudio {
    private val _samplePrewarmState = MutableStateFlow(SamplePrewarmState.IDLE)
    val samplePrewarmState: StateFlow<SamplePrewarmState> = _samplePrewarmState.asStateFlow()

    @Volatile var isPlaying = false
        private set

    /** 预先加载 SF3 音色并选好 [wave] 的乐器，返回是否可用。 */
    fun preWarmSampleMode(ctx: Context, wave: WaveformType): Boolean {
        if (_samplePrewarmState.value != SamplePrewarmState.READY) {
            _samplePrewarmState.value = SamplePrewarmState.LOADING
            _samplePrewarmState.value =
                if (Sf3InstrumentPlayer.ensureReady(ctx)) SamplePrewarmState.READY else SamplePrewarmState.FAILED
        }
        return _samplePrewarmState.value == SamplePrewarmState.READY
    }

    /** 以 [freqHz] 播放参考音；[eq] 时按等响曲线调整音量。 */
    fun play(ctx: Context, freqHz: Float, wave: WaveformType, eq: Boolean) {
        stop()
        val isInstrument = wave.ordinal > WaveformType.TRIANGLE.ordinal
        if (isInstrument && preWarmSampleMode(ctx, wave)) {
            Sf3InstrumentPlayer.noteOn(freqHz, wave)
        } else {
            val w = if (isInstrument) WaveformType.SINE else wave
            val gainDb = if (eq) EqShared.gainDbAt(freqHz.toDouble(), w) else 0.0
            if (!NativeBridge.startAudioEngine(48_000, 2, 192)) {
                AppLog.w("RefToneAudio") { "audio engine did not start" }
                return
            }
            NativeBridge.setWaveform(w.ordinal)
            NativeBridge.setFrequency(freqHz)
            NativeBridge.setAmplitude((BASE_AMP * EqShared.dbToLin(gainDb)).toFloat().coerceIn(0f, 1f))
        }
        isPlaying = true
    }

    fun stop() {
        isPlaying = false
        runCatching { NativeBridge.setAmplitude(0f) }
        Sf3InstrumentPlayer.allNotesOff()
    }

    private companion object {
        const val BASE_AMP = 0.5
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
