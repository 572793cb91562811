/*
 * Runs one daemon thread that reads mono float audio at 48 kHz in 2048-sample hops, slides each
 * hop into a 4096-sample window and asks the native code for its pitch; each hop produces one
 * callback. Frequencies are smoothed by a running median and held for a short time after the pitch
 * is lost, and the level is the hop's RMS times a gain. start, stop and the thread share the
 * running flag: start does nothing while it is set, and stop clears it and waits up to a second
 * for the thread.
 */
package com.dormerex.NewTuner.services

import android.annotation.SuppressLint
import android.content.Context
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import com.dormerex.NewTuner.NativeBridge
import com.dormerex.NewTuner.logging.AppLog
import kotlin.math.sqrt

/**
 * 麦克风音高检测：AudioRecord 录音，每帧交给 NativeBridge.getPitch*，把（频率 Hz，电平 0..1）交给回调。
 * 无音高时频率为 0。
 */
class PitchDetectionService(private val context: Context) {

    /** 高精度检测（getPitchHighPrecision）开关，由设置同步。 */
    @Volatile var highPrecision = false

    /**
     * Volatile because the worker checks it on every pass and may clear it on failure, while stop
     * clears it from the caller's thread.
     */
    @Volatile private var running = false
    private var worker: Thread? = null

    /**
     * @param onPitch 每帧回调（频率 Hz，电平 0..1）
     * @param medianSize 频率中值滤波的帧数
     * @param holdMs 丢失音高后仍保持上一频率的时长
     * @param levelGain RMS 到电平的增益
     * @param feedAnalyzer 同时把帧推给原生频谱分析器
     */
    @SuppressLint("MissingPermission")
    fun start(
        onPitch: (Double, Double) -> Unit,
        medianSize: Int,
        holdMs: Long,
        levelGain: Float,
        feedAnalyzer: Boolean
    ) {
        if (running) return
        running = true
        worker = Thread({
            val minBuf = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_FLOAT)
            // If startRecording throws, the record is released and the error rethrown; the failure
            // is then logged, running is reset so start can be called again, and the thread ends.
            val record = runCatching {
                AudioRecord(
                    MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_FLOAT, maxOf(minBuf, HOP * 4 * 2)
                ).also { r -> try { r.startRecording() } catch (t: Throwable) { r.release(); throw t } }
            }.getOrElse {
                AppLog.e("PitchDetect", AppLog.Opts(throwable = it)) { "AudioRecord start failed: ${it.message}" }
                running = false
                return@Thread
            }
            val window = FloatArray(WINDOW)
            val hop = FloatArray(HOP)
            val recent = ArrayDeque<Double>()
            var lastFreq = 0.0
            var lastPitchAt = 0L
            try {
                while (running) {
                    var got = 0
                    // Keeps reading until a full hop is filled; a zero result sleeps 5 ms before
                    // the next read, and a negative error code stops the loop.
                    while (got < HOP && running) {
                        val n = record.read(hop, got, HOP - got, AudioRecord.READ_BLOCKING)
                        if (n < 0) { running = false; break }
                        if (n == 0) Thread.sleep(5)
                        got += n
                    }
                    if (!running) break
                    // Samples 2048..4095 move to the front and the new hop fills 2048..4095, so
                    // consecutive windows overlap by half; the first window is half zeros.
                    System.arraycopy(window, HOP, window, 0, WINDOW - HOP)
                    System.arraycopy(hop, 0, window, WINDOW - HOP, HOP)
                    if (feedAnalyzer) runCatching { NativeBridge.pushAudioSamples(hop, HOP) }
                    var sum = 0.0
                    for (v in hop) sum += v * v
                    // A full-scale sine has an RMS of about 0.707; with levelGain 1.5 that gives
                    // 1.06, which is clamped to 1.
                    val level = (sqrt(sum / HOP) * levelGain).coerceIn(0.0, 1.0)
                    val raw = (if (highPrecision) NativeBridge.getPitchHighPrecision(window, SAMPLE_RATE)
                        else NativeBridge.getPitch(window, SAMPLE_RATE)).toDouble()
                    val now = System.currentTimeMillis()
                    // Takes the median of up to medianSize recent pitches: with medianSize 3 and
                    // recent values 440, 452 and 441, the sorted middle is 441.
                    val freq = if (raw.isFinite() && raw > 0.0) {
                        recent.addLast(raw)
                        while (recent.size > medianSize.coerceAtLeast(1)) recent.removeFirst()
                        lastPitchAt = now
                        recent.sorted()[recent.size / 2].also { lastFreq = it }
                    } else if (now - lastPitchAt <= holdMs) lastFreq else {
                        recent.clear()
                        0.0
                    }
                    // The callback runs on the worker thread.
                    onPitch(freq, level)
                }
            } catch (t: Throwable) {
                AppLog.e("PitchDetect", AppLog.Opts(throwable = t)) { "Pitch loop failed: ${t.message}" }
            } finally {
                runCatching { record.stop() }
                record.release()
            }
        }, "PitchDetection").apply { isDaemon = true; start() }
    }

    fun stop() {
        running = false
        // Waits at most 1000 ms, and not at all when stop runs on the worker itself, since joining
        // its own thread would never return.
        worker?.let { if (it !== Thread.currentThread()) it.join(1000) }
        worker = null
    }

    private companion object {
        const val SAMPLE_RATE = 48_000
        const val WINDOW = 4096
        const val HOP = 2048
    }
}
