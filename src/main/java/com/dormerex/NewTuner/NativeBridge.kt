/*
 * Declares the Kotlin side of a JNI interface to the NewTunerNative library, covering audio engine
 * start and stop, waveform settings, sf3 playback, pitch estimation, spectrum data and heatmap
 * bitmaps. The library is loaded once, in the object's initializer, on first access to
 * NativeBridge. A load failure is only logged, so later external calls fail with
 * UnsatisfiedLinkError rather than the initializer failing. Each wrapper ending in Safely runs one
 * native call inside runCatching, logs any Throwable as a warning and returns the same Result,
 * leaving the caller to decide whether to act on the failure.
 */
package com.dormerex.NewTuner

import android.content.res.AssetManager
import android.graphics.Bitmap
import java.nio.ByteBuffer

object NativeBridge {

    init {
        // Catching Throwable keeps the object initializer from throwing; otherwise the first
        // access would raise ExceptionInInitializerError and every later access to NativeBridge
        // would raise NoClassDefFoundError.
        try {
            System.loadLibrary("NewTunerNative")
        } catch (t: Throwable) {
            android.util.Log.e("NativeBridge", "load so failed", t)
        }
    }

    @JvmStatic external fun startAudioEngine(sampleRate: Int, channels: Int, framesPerCallback: Int): Boolean
    @JvmStatic external fun stopAudioEngine()

    @JvmStatic external fun stopAnalyzerOnly()
    @JvmStatic external fun requestStopAndDrain()

    @JvmStatic external fun setNativeFileLoggingEnabled(enabled: Boolean)

    /**
     * runCatching catches any Throwable, including the UnsatisfiedLinkError raised when the
     * library failed to load, so this returns a failed Result instead of throwing; the also block
     * only logs and passes the Result through unchanged.
     */
    fun requestStopAndDrainSafely(): Result<Unit> =
        runCatching { requestStopAndDrain() }.also { r ->
            val e = r.exceptionOrNull()
            if (e != null) android.util.Log.w("NativeBridge", "requestStopAndDrain failed", e)
        }

    fun stopAudioEngineSafely(): Result<Unit> =
        runCatching { stopAudioEngine() }.also { r ->
            val e = r.exceptionOrNull()
            if (e != null) android.util.Log.w("NativeBridge", "stopAudioEngine failed", e)
        }

    fun setNativeFileLoggingEnabledSafely(enabled: Boolean): Result<Unit> =
        runCatching { setNativeFileLoggingEnabled(enabled) }.also { r ->
            val e = r.exceptionOrNull()
            if (e != null) android.util.Log.w("NativeBridge", "setNativeFileLoggingEnabled failed", e)
        }


    @JvmStatic external fun setWaveform(type: Int)
    @JvmStatic external fun setFrequency(hz: Float)
    @JvmStatic external fun setAmplitude(amp: Float)
    @JvmStatic external fun getSampleRateHz(): Int
    @JvmStatic external fun enableQuantizedU8(enable: Boolean)

    /**
     * Same wrapping as the other Safely functions; it can sit above the sf3Shutdown declaration
     * because member order in an object body does not affect calls.
     */
    fun sf3ShutdownSafely(): Result<Unit> =
        runCatching { sf3Shutdown() }.also { r ->
            val e = r.exceptionOrNull()
            if (e != null) android.util.Log.w("NativeBridge", "sf3Shutdown failed", e)
        }
    @JvmStatic external fun sf3ProgramSelect(channel: Int, bank: Int, program: Int)
    @JvmStatic external fun sf3NoteOn(channel: Int, key: Int, velocity: Int)
    @JvmStatic external fun sf3NoteOff(channel: Int, key: Int)
    @JvmStatic external fun sf3PitchBend(channel: Int, bend14: Int)
    @JvmStatic external fun sf3SetPitchBendRange(channel: Int, rangeSemis: Int)
    @JvmStatic external fun sf3SetVolume(channel: Int, volume01: Float)
    @JvmStatic external fun sf3Shutdown()

    @JvmStatic external fun sf3InitFromAsset(
        sampleRate: Int,
        assetManager: AssetManager,
        assetPath: String
    ): Boolean

    @JvmStatic external fun sf3Init(sampleRate: Int, sf3Path: String): Boolean

    @JvmStatic external fun sf3RenderStereoS16(buffer: ShortArray, frames: Int): Int

    @JvmStatic external fun getPitch(audioData: FloatArray, sampleRate: Int): Float
    @JvmStatic external fun getPitchHighPrecision(audioData: FloatArray, sampleRate: Int): Float
    @JvmStatic external fun getPitchBasic(audioData: FloatArray, sampleRate: Int): Float

    @JvmStatic external fun setAnalyzerEnabled(enable: Boolean)
    @JvmStatic external fun setAnalysisSampleRate(sampleRate: Int)
    @JvmStatic external fun setFftSize(nfft: Int)
    @JvmStatic external fun getSpectrum(): FloatArray
    @JvmStatic external fun getSpectrumFrameCounter(): Long
    @JvmStatic external fun getSpectrumFrameTimestampNs(): Long
    @JvmStatic external fun pushAudioSamples(mono: FloatArray, n: Int)

    /**
     * Each acquire function fills a caller-owned array and returns an Int whose meaning is set by
     * the native code, so the array size the caller passes in matters.
     */
    @JvmStatic external fun acquireSpectrumReadOnlyBuffer(out: FloatArray): Int
    @JvmStatic external fun acquireSpectrumU8ReadOnlyBuffer(out: ByteArray): Int

    @JvmStatic external fun setSpectrumDbfs(enable: Boolean)
    @JvmStatic external fun setSpectrumFloorDb(floorDb: Float)
    @JvmStatic external fun setSpectrumEma(attack: Float, release: Float)
    @JvmStatic external fun setSpectrumBarCount(n: Int)
    @JvmStatic external fun setSpectrumBarScale(mode: Int)
    @JvmStatic external fun getSpectrumPeakMeta(out: FloatArray): Int
    @JvmStatic external fun getSpectrumBars(out: ByteArray): Int
    @JvmStatic external fun getSpectrumFs(): Int
    @JvmStatic external fun setFftUiProfile(slot: Int, fps: Int, holdMs: Int)
    @JvmStatic external fun acquireSpectrumBarsF32ReadOnlyBuffer(out: FloatArray): Int
    @JvmStatic external fun acquireSpectrumBarsU8ReadOnlyBuffer(out: ByteArray): Int
    @JvmStatic external fun debugSpectrumStats(): IntArray

    /**
     * The parameter type also accepts heap buffers, but JNI gives a native address only for direct
     * ByteBuffers, which is what the name requires.
     */
    @JvmStatic
    external fun blitHeatmapColumnFromDirectBuffer(
        bitmap: Bitmap,
        x: Int,
        columnBuffer: ByteBuffer,
        height: Int
    )

    /**
     * srcRowPitchBytes is passed apart from width, so rows in columnsBuffer can be laid out with a
     * stride larger than one row of data.
     */
    @JvmStatic
    external fun blitHeatmapColumnsFromDirectBuffer(
        bitmap: Bitmap,
        x0: Int,
        columnsBuffer: ByteBuffer,
        width: Int,
        height: Int,
        srcRowPitchBytes: Int
    )
}
