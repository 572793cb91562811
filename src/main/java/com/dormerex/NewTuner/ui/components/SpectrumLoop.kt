/*
 * Runs a per-frame coroutine loop that pulls the newest spectrum from NativeBridge, turns it into
 * one brightness value per output strip and pushes those values to a StripInterpolator on the main
 * thread. Each frame converts bins to dB clamped to [dbFloor, 0], applies a frequency tilt, and
 * normalises each strip against the local floor and top found around its target frequency. A first
 * pass only measures how busy the spectrum is; that difficulty score then adjusts the parameters
 * of a second pass, temporal smoothing and edge gating. The smooth, uiPeak and ref arrays persist
 * across frames. While isResumed is false the loop only sleeps, and a failed frame is logged and
 * skipped.
 */
package com.dormerex.NewTuner.ui.components

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.dormerex.NewTuner.NativeBridge
import com.dormerex.NewTuner.logging.AppLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

internal suspend fun CoroutineScope.runSpectrumLoop(
    fps: Int,
    outN: Int,
    dbFloor: Float,
    sampleRate: MutableState<Int>,
    stripInterpolator: StripInterpolator,
    isResumed: MutableState<Boolean>,
    interpDurationMs: MutableLongState
) {
    // Truncated to whole milliseconds with a 16 ms minimum: fps=30 gives 33 ms, fps=120 gives 16
    // ms.
    val frameDelayMs: Long = max((1000f / fps).toLong(), 16L)
    // Caps the bins read per frame; both reusable read buffers are sized to it.
    val maxBins = 4097
    val reusableInput = FloatArray(maxBins)
    val reusableU8 = ByteArray(maxBins)
    // One slot per strip, kept across frames; ref is the array handed to the interpolator every
    // frame.
    var ref: FloatArray = FloatArray(outN)
    val smooth: FloatArray = FloatArray(outN)
    val uiPeak: FloatArray = FloatArray(outN)

    // ref follower: rise/fall rates and dead zone
    val uiAttack: Float = 0.52f
    val uiFall: Float = 0.14f
    val lockZone: Float = 0.002f

    // floor holder
    val floorTopCompensationDb: Float = 7.5f
    val gammaEdge1: Float = 0.76f
    val uiHighKeepHigh: Float = 0.95f

    // brightness shaping
    val edgeHigh: Float = 0.055f
    val edgeLow: Float = 0.028f
    val uiBrightMin: Float = 0.012f
    val uiLowKeep: Float = 0.08f
    val uiHighKeepLow: Float = 0.62f

    val tiltLow = 0.8
    val tiltHigh = 0.8

    fun lerp(a: Float, b: Float, t: Float): Float = a + (b - a) * t

    // Hermite ramp that is 0 at or below a and 1 at or above b; the width is floored at 1e-6 to
    // avoid dividing by zero.
    val smoothstepLocal: (Float, Float, Float) -> Float = { x, a, b ->
        val t = ((x - a) / (b - a).coerceAtLeast(1e-6f)).coerceIn(0f, 1f)
        t * t * (3f - 2f * t)
    }
    // Nearest-rank lookup on an already sorted, non-empty array: with 19 values and p=0.08, index
    // 18*0.08=1.44 rounds to 1.
    val percentileOf: (FloatArray, Float) -> Float = { sorted, p ->
        val i = ((sorted.size - 1) * p.coerceIn(0f, 1f)).roundToInt()
        sorted[i]
    }
    // floor (low percentile), top (high percentile) and interpolated value around a target frequency
    val estimateLocalTriple: (Int, FloatArray, Float, Float) -> Triple<Float, Float, Float> =
        { lag, bins, binHz, targetHz ->
            val half = 9
            val center = ((targetHz / binHz) - lag).coerceIn(0f, (bins.size - 1).toFloat())
            val a = (center - half).roundToInt().coerceIn(0, bins.size - 1)
            val b = (half + center).roundToInt().coerceIn(0, bins.size - 1)
            val lo = min(a, b)
            val hi = max(a, b)
            if (b <= a) {
                // Reached only when the clamped window collapses to a single index, so floor, top
                // and value all fall back to dbFloor.
                Triple(dbFloor, dbFloor, dbFloor)
            } else {
                // Window of center±9 bins (up to 19 values), copied so that sorting leaves the
                // residual's order intact.
                val s = bins.copyOfRange(lo, hi + 1)
                s.sort()
                val x20 = percentileOf(s, 0.08f)
                val x80 = percentileOf(s, 0.88f)
                // cursor follows suppressed curve
                val p0 = center.coerceIn(0f, (bins.size - 1).toFloat())
                // i0 is capped at size-2 so i0+1 stays in range; center 10.25 gives
                // 0.75*bins[10]+0.25*bins[11].
                val i0 = floor(p0).toInt().coerceIn(0, bins.size - 2)
                val f0 = p0 - i0
                val cursor = bins[i0] * (1f - f0) + bins[i0 + 1] * f0
                // The floor is never below dbFloor and the top never above 0 dB.
                Triple(
                    max(dbFloor, x20),
                    min(0f, x80),
                    cursor
                )
            }
        }

    AppLog.info("CentsDialMeter", AppLog.Opts(onceKey = "spectrum-loop-start")) {
        "Spectrum loop start: fps=${fps}, outN=${outN}, sampleRate=${sampleRate.value}"
    }
    var firstSpectrumLogged = false

    // Prepare strips on the UI thread context
    withContext(Dispatchers.Main) { resetStripInterpolator(stripInterpolator, outN) }

    // The sample rate and the strip frequencies are read once, so a later change to sampleRate is
    // not seen by this loop.
    val sr = sampleRate.value.toFloat()
    val fmax = (sr / 2f) * 0.94f
    // Linear spacing from 20 Hz to 94% of Nyquist: at 48000 Hz with outN=5 this gives 20, 5655,
    // 11290, 16925 and 22560 Hz.
    val freqHz: FloatArray = FloatArray(outN) { 20f + (fmax - 20f) * (it / (outN - 1f)) }

    while (isActive) {
        if (!isResumed.value) {
            delay(frameDelayMs)
            continue
        }
        try {
            var gotByteData = false
            var binCount = 0
            val bins: FloatArray
            // The byte buffer is tried first; a throw counts as no data.
            val nU8 = try { NativeBridge.acquireSpectrumU8ReadOnlyBuffer(reusableU8) } catch (_: Throwable) { 0 }
            if (nU8 > 0) {
                gotByteData = true
                binCount = min(nU8, maxBins)
                val range = -dbFloor
                bins = FloatArray(binCount)
                for (i in 0 until binCount) {
                    val bInt = (reusableU8[i].toInt() and 0xFF)
                    // Byte 0 maps to dbFloor and 255 to 0 dB: with dbFloor=-90, byte 170 gives
                    // -90+170/255*90=-30 dB.
                    val db = dbFloor + bInt / 255f * range
                    bins[i] = db.coerceIn(dbFloor, 0f)
                }
            } else {
                val nF = try { NativeBridge.acquireSpectrumReadOnlyBuffer(reusableInput) } catch (_: Throwable) { 0 }
                // Neither source had data, so wait one frame and retry.
                if (nF <= 0) {
                    delay(frameDelayMs)
                    continue
                }
                binCount = min(nF, maxBins)
                bins = FloatArray(binCount) { i ->
                    val v = reusableInput[i]
                    if (v.isFinite()) v.coerceIn(dbFloor, 0f) else dbFloor
                }
            }
            if (!firstSpectrumLogged) {
                firstSpectrumLogged = true
                AppLog.info("CentsDialMeter", AppLog.Opts()) {
                    "First spectrum buffer received: nBins=${binCount} (usedU8=${gotByteData})"
                }
            }

            // Treats the bins as a one-sided spectrum of nFft/2+1 values: 4097 bins give
            // nFft=8192, so 48000 Hz yields about 5.86 Hz per bin and lagIdx=3; the minimum of 1
            // always skips bin 0.
            val nFft = max(2, (binCount - 1) * 2)
            val binHz = sr / nFft
            val lagIdx = max(1, (20f / binHz).toInt())

            // 1) Tilt-corrected residual starting at the lag bin
            val outLen = binCount - lagIdx
            // residual[0] corresponds to bin lagIdx, which is why estimateLocalTriple subtracts
            // lag from the target bin.
            val residual = FloatArray(outLen)
            if (outLen > 0) {
                for (eps in lagIdx..(binCount - 1)) {
                    val f = eps * binHz
                    // tilt down below 1200 Hz and above 6000 Hz
                    val oct1200 = ln((f / 1200f).toDouble()) / ln(2.0)
                    // Bass tilt is the negative octave distance below 1200 Hz (300 Hz gives -2
                    // octaves, so -1.6 dB); treble tilt rises toward 1 above 6000 Hz (12000 Hz
                    // gives 0.5, so -0.4 dB).
                    var bass = min(oct1200, 0.0)
                    val oct6000 = ln((f / 6000f).toDouble()) / ln(2.0)
                    val treble = 1.0 - 1.0 / (max(0.0, oct6000) + 1.0)
                    val tilt = (bass * tiltLow - treble * tiltHigh).toFloat()
                    residual[eps - lagIdx] = (bins[eps] + tilt).coerceIn(dbFloor, 0f)
                }
            }

            // 2) Pass 1: fixed floor holder
            val localResidual = FloatArray(outN)
            for (i in 0 until outN) {
                val targetHz = freqHz[i]
                val triple = estimateLocalTriple(lagIdx, residual, binHz, targetHz)
                val (x20, x80, resVal) = triple
                // Fixed holder of 5.25 dB above the local floor; with a floor of -70, a top of -40
                // and a value of -50, lr=(−50+64.75)/24.75≈0.60.
                val holderDb = lerp(floorTopCompensationDb, 3.0f, 0.5f)
                val floation = min(x20 + holderDb, 0f)   // never above 0 dB
                // The 8 dB minimum span keeps flat regions from being stretched to full
                // brightness.
                val scale = max(x80 - floation, 8f)
                val lr = ((resVal - floation) / scale).coerceIn(0f, 1f)
                localResidual[i] = (lr.pow(gammaEdge1) * uiHighKeepHigh).coerceIn(0f, 1f)
            }

            // adaptive difficulty from mean and 90th percentile
            val avgAll = localResidual.average().toFloat()
            val sortedAll = localResidual.sorted()
            val p90T = sortedAll[(sortedAll.lastIndex * 0.90f).roundToInt().coerceIn(0, sortedAll.lastIndex)]
            // Difficulty is 0 when max(mean, p90) ≤ 0.16 and 1 at ≥ 0.61; 0.385 gives 0.5.
            val difficulty = ((max(avgAll, p90T) - 0.16f) / 0.45f).coerceIn(0f, 1f)

            // Higher difficulty moves every parameter toward its second endpoint, for example the
            // holder from 7.5 dB down to 4 dB and peakCap from 0.9 to 0.6.
            val adaptHolderDb = lerp(floorTopCompensationDb, 4.0f, difficulty)
            val adaptGammaEdge1 = lerp(gammaEdge1, 0.68f, difficulty)
            val adaptEdgeHigh = lerp(edgeHigh, 0.065f, difficulty)
            val adaptEdgeLow = lerp(edgeLow, 0.03f, difficulty)
            val adaptBrightMin = lerp(uiBrightMin, 0.01f, difficulty)
            val adaptRise = lerp(uiLowKeep, 0.1f, difficulty)
            val adaptFall = lerp(uiHighKeepLow, 0.7f, difficulty)
            val peakCap = lerp(0.9f, 0.6f, difficulty)

            // 3) Pass 2: adaptive holder
            val contrast = FloatArray(outN)
            for (i in 0 until outN) {
                val (x20, x80, resVal) = estimateLocalTriple(lagIdx, residual, binHz, freqHz[i])
                val floation = min(x20 + adaptHolderDb, 0f)
                // Same normalisation as pass 1, but with the adaptive holder.
                contrast[i] = ((resVal - floation) / max(x80 - floation, 8f)).coerceIn(0f, 1f)
            }

            // 4) Adaptive gamma and gain
            val base = FloatArray(outN) { i ->
                (contrast[i].pow(adaptGammaEdge1) * uiHighKeepHigh).coerceIn(0f, 1f)
            }

            // 5) smooth + derivative
            val uiResidual = FloatArray(outN)
            for (i in 0 until outN) {
                val b = base[i]
                val s = smooth[i]
                // Asymmetric follower: smooth rises slowly (adaptRise, about 0.08–0.1) and falls
                // fast (adaptFall, about 0.62–0.7), then is capped at b*peakCap so a part of b
                // always remains as brightness.
                if (b > s) {
                    smooth[i] = s + (b - s) * adaptRise
                } else {
                    smooth[i] = s + (b - s) * adaptFall
                }
                smooth[i] = min(smooth[i], b * peakCap)
                // pure residual instantaneous brightness
                val bright = (b - smooth[i] - adaptBrightMin).coerceAtLeast(0f)
                // Averages this frame's brightness with the previous one; uiPeak only stores the
                // last value.
                val avg = (uiPeak[i] + bright) * 0.5f
                uiPeak[i] = bright

                // Soft gate: an average below adaptEdgeLow becomes 0, and one above adaptEdgeHigh
                // passes unchanged.
                val k = smoothstepLocal(avg, adaptEdgeLow, adaptEdgeHigh)
                uiResidual[i] = (avg * k).coerceIn(0f, 1f)
            }

            // 6) advance refs
            val u = uiResidual
            for (j in u.indices) {
                // Changes under lockZone creep in at rate 0.2; larger ones use attack 0.52 upward
                // and fall 0.14 downward.
                val dv = u[j] - ref[j]
                // falloff lock zone: ignore tiny movements
                if (abs(dv) < lockZone) {
                    ref[j] = ref[j] + dv * 0.2f
                } else {
                    val rate = if (u[j] >= ref[j]) uiAttack else uiFall
                    ref[j] = ref[j] + dv * rate
                }
            }

            // Upload to strips on UI thread
            withContext(Dispatchers.Main) {
                // Timestamped with nanoTime, using the interpolation duration as it stands at this
                // frame.
                stripInterpolator.push(System.nanoTime(), ref, interpDurationMs.longValue)
            }
        } catch (tt: Throwable) {
            // Any error in a frame is logged at most once per 2000 ms under its key, and the loop
            // keeps running.
            AppLog.error(
                "CentsDialMeter",
                AppLog.Opts(key = "spectrum-loop-error", minIntervalMs = 2000L, throwable = tt)
            ) {
                "Spectrum loop error (throttled)"
            }
        }
        // Sleeps after every frame, so the real period is frameDelayMs plus the processing time.
        delay(frameDelayMs)
    }
}
