package com.dormerex.NewTuner.audio

import com.dormerex.NewTuner.logging.AppLog
import kotlin.math.ln
import kotlin.math.pow

/**
 * EqShared
 * -----------------------------------------------------------
 * A tiny holder for the app's frequency→gain (dB) curves (per waveform) and clamps,
 * plus speaker attenuation and SF3 volume settings.
 *
 * HOW IT WORKS:
 *  - setCurve(...) installs the SINE polyline (log-frequency interpolation is used at read time).
 *  - setCurveForWaveform(...) installs the polyline for a given waveform.
 *  - setLimits(...) clamps all gains to a safe [maxCutDb, maxBoostDb] range.
 *  - gainDbAt(freqHz) interpolates between points in log-frequency, clamps to limits,
 *    and returns the dB at that frequency.
 *  - Log statements are emitted using AppLog with throttling / dedupe.
 *
 * THREAD-SAFETY:
 *  - State fields are @Volatile; the maps themselves are not synchronized.
 */
object EqShared {

    /**
     * A single control point on the EQ curve.
     * @param fHz   Frequency in Hertz.
     * @param dB    Desired gain at that frequency, in decibels (dB).
     */
    data class FreqGain(val fHz: Double, val dB: Double)

    // ----------------------------- Curve state ---------------------------------

    /**
     * Global limits that clamp *final* gains.
     *  - maxBoostDb: maximum allowed positive gain (ceil).
     *  - maxCutDb  : maximum allowed negative gain (floor).
     * These protect against 'runaway' curves and clipping.
     */
    @Volatile private var maxBoostDb: Double = 9.0
    /**
     * This equals the -80 dB floor that setLimits allows, whereas setLimits' default cut is -12.
     */
    @Volatile private var maxCutDb: Double   = -80.0

    /** The current SINE polyline (sorted by frequency). */
    @Volatile private var points: Array<FreqGain> = arrayOf(
        FreqGain( 61.735, +6.0),
        FreqGain( 82.407, +5.42),
        FreqGain(123.471, +4.15),
        FreqGain(164.814, +3.42),
        FreqGain(246.942, +2.22),
        FreqGain(391.995, +0.0),   // G4
        FreqGain(440.000, +0.0),   // A4
        FreqGain(493.883, -1.65),
        FreqGain(659.255, -5.7),
        FreqGain(987.767, -11.85),
        FreqGain(1479.98, -12.75),
        FreqGain(1975.53, -12.6),
        FreqGain(2489.02, -13.2),
        FreqGain(3135.96, -15.45),
        FreqGain(5274.04, -16.7),
        FreqGain(7902.13, -7.3)
    )

    /**
     * SINE starts out holding the same array instance as points, and setCurve replaces both
     * together.
     */
    @Volatile private var curveByWaveform: MutableMap<WaveformType, Array<FreqGain>> = mutableMapOf(
        WaveformType.SINE to points,
        WaveformType.TRIANGLE to arrayOf(
            FreqGain(61.735, +6.0),
            FreqGain(82.407, +4.9),
            FreqGain(123.471, +3.6),
            FreqGain(164.814, +3.0),
            FreqGain(246.942, +1.5),

            FreqGain(391.995, +0.5),
            FreqGain(440.000,  0.0),
            FreqGain(493.883,  0.0),

            FreqGain(659.255, -12.0),
            FreqGain(987.767, -20.0),
            FreqGain(1479.98, -21.0),
            FreqGain(1975.53, -18.0),
            FreqGain(2489.02, -18.0),

            FreqGain(3135.96, -23.5),
            FreqGain(5274.04, -28.5),

            FreqGain(7902.13, -18.5)
        ),
        WaveformType.SAW to arrayOf(
            FreqGain(61.735,  +6.0),
            FreqGain(82.407,  +6.0),
            FreqGain(123.471, +5.5),
            FreqGain(164.814, +4.0),
            FreqGain(246.942, +2.5),
            FreqGain(391.995, 0.0),
            FreqGain(440.000, 0.0),
            FreqGain(493.883, 0.0),

            FreqGain(659.255, -2.25),
            FreqGain(987.767, -5.25),
            FreqGain(1479.98, -6.0),
            FreqGain(1975.53, -8.25),
            FreqGain(2489.02, -7.5),
            FreqGain(3135.96, -9.0),
            FreqGain(5274.04, -7.5),

            FreqGain(7902.13, +2.5)
        ),
        WaveformType.SQUARE to arrayOf(
            FreqGain( 61.735, +6.0),
            FreqGain( 82.407, +5.0),
            FreqGain(123.471, +6.0),
            FreqGain(164.814, +4.5),
            FreqGain(246.942, +3.5),

            FreqGain(391.995,  0.0),
            FreqGain(440.0,    0.0),
            FreqGain(493.883, +1.0),

            FreqGain(659.255, -2.25),
            FreqGain(987.767, -2.25),
            FreqGain(1479.98, -6.0),
            FreqGain(1975.53, -5.25),
            FreqGain(2489.02, -5.25),
            FreqGain(3135.96, -5.25),
            FreqGain(5274.04, -12.0),

            FreqGain(7902.13, +2.5)
        )
    )

    // 扬声器输出时各波形的 dB 衰减
    @Volatile private var spkAttenTriangleDb: Double = -3.0
    /**
     * These initial values differ from setSpeakerWaveAttenuation's defaults; calling it with no
     * arguments gives -3/-6/-8 dB.
     */
    @Volatile private var spkAttenSawDb: Double      = -15.0
    @Volatile private var spkAttenSquareDb: Double   = -18.0

    // ----------------------------- SF3 volume ---------------------------------

    @Volatile private var sf3WaveVolume: MutableMap<WaveformType, Double> = mutableMapOf(
        WaveformType.PIANO to 1.0,
        WaveformType.GUITAR to 1.0,
        WaveformType.BASS to 1.0,
        WaveformType.STRING to 0.7,

        WaveformType.UKULELE to 0.8,
        WaveformType.ERHU to 0.75,
        WaveformType.PIPA to 0.8,
        WaveformType.RUAN to 0.8,
        WaveformType.ZHENG to 0.8,
        WaveformType.GUQIN to 0.8
    )

    /**
     * Any waveform not in the map, such as SINE, plays at full volume 1.0.
     */
    fun sf3BaseVolume(w: WaveformType): Double = sf3WaveVolume[w] ?: 1.0

    fun setSf3WaveVolume(wave: WaveformType, amp01: Double) {
        val v = amp01.coerceIn(0.0, 1.0)
        sf3WaveVolume[wave] = v
        AppLog.i(
            "RefToneAudio",
            "Set SF3 volume config: ${wave.name} -> $v",
            AppLog.Opts(
                key = "sf3-volume-config",
                minIntervalMs = 500L,
                extras = mapOf("wave" to wave.name, "amp01" to v)
            )
        )
    }

    /**
     * Install/replace the SINE EQ curve with a list of (frequencyHz, gainDb) pairs.
     *
     * Usage example (UI):
     *   EqShared.setCurve(
     *     110.0 to +4.0,
     *     220.0 to +2.0,
     *     440.0 to  0.0,
     *     880.0 to -2.0
     *   )
     *
     * Behavior:
     *  - Points are sorted by frequency and stored as a compact array.
     *  - The same array is also stored as the SINE entry of the per-waveform curves.
     */
    fun setCurve(vararg pts: Pair<Double, Double>) {
        // An empty call keeps the existing curve; there is no way to clear it to nothing.
        if (pts.isEmpty()) return
        // Sorting is required because gainDbAt reads first/last as the edges and scans segments in
        // ascending order, so the input order of pts doesn't matter.
        points = pts.map { (f, db) ->
            // Clamp freq so that log(freq) stays finite. You can choose a different floor.
            val safeF = f.coerceAtLeast(1.0)
            FreqGain(fHz = safeF, dB = db)
        }.sortedBy { it.fHz }.toTypedArray()

        curveByWaveform[WaveformType.SINE] = points

        // Lightweight log: throttled via minIntervalMs.
        AppLog.i(
            tag = "RefToneAudio",
            msg = "EQ curve set for SINE: points=${points.size}",
            opts = AppLog.Opts(
                key = "eq-set-curve",
                minIntervalMs = 1000L, // emit at most ~1/s
                extras = mapOf("points" to points.size)
            )
        )
    }

    fun setCurveForWaveform(w: WaveformType, vararg pts: Pair<Double, Double>) {
        if (pts.isEmpty()) return
        val arr = pts.map { (f, db) ->
            FreqGain(fHz = f.coerceAtLeast(1.0), dB = db)
        }.sortedBy { it.fHz }.toTypedArray()

        // Only the map entry changes; points, the fallback used by gainDbAt, is left as it was
        // even when w is SINE.
        curveByWaveform[w] = arr

        AppLog.i(
            tag = "RefToneAudio",
            msg = "EQ curve set for $w: points=${arr.size}",
            opts = AppLog.Opts(
                key = "eq-set-curve-${w.name}",
                minIntervalMs = 1000L,
                extras = mapOf("wave" to w.name, "points" to arr.size)
            )
        )
    }

    /**
     * Update the clamp limits applied to all gains *after* interpolation.
     * - maxBoostDb: upper bound (dB) — e.g., +9 dB
     * - maxCutDb  : lower bound (dB) — e.g., -80 dB (practically “silent”)
     *
     * Safety:
     *  - Inputs are sanitized: maxBoost >= 0, maxCut <= 0. If caller passes odd values,
     *    we auto-correct them (e.g., set maxCut to 0 if > 0).
     */
    fun setLimits(maxBoostDb: Double, maxCutDb: Double = -12.0) {
        // Defensive sanitization to avoid flipped limits.
        val safeBoost = maxBoostDb.coerceAtLeast(0.0)
        // The sign is forced first and the range capped second. setLimits(25.0, -100.0) gives
        // +18/-80, while setLimits(-3.0, 5.0) gives 0/0, which flattens every gain to 0 dB.
        val safeCut   = maxCutDb.coerceAtMost(0.0)
        this.maxBoostDb = safeBoost.coerceAtMost(18.0)  // Cap semantic (prevents insanely large boosts)
        this.maxCutDb   = safeCut.coerceAtLeast(-80.0)  // Cap semantic (avoid crazy large cuts)

        AppLog.i(
            tag = "RefToneAudio",
            msg = "EQ limits updated",
            opts = AppLog.Opts(
                key = "eq-limits",
                minIntervalMs = 2000L,
                extras = mapOf("maxBoostDb" to this.maxBoostDb, "maxCutDb" to this.maxCutDb)
            )
        )
    }

    fun setSpeakerWaveAttenuation(
        triangleDb: Double = -3.0,
        sawDb: Double = -6.0,
        squareDb: Double = -8.0
    ) {
        // Values are stored as given, with no clamp, so a positive number boosts instead of
        // attenuating.
        spkAttenTriangleDb = triangleDb
        spkAttenSawDb      = sawDb
        spkAttenSquareDb   = squareDb
        AppLog.i(
            "RefToneAudio",
            "Speaker waveform attenuation updated",
            AppLog.Opts(
                key = "eq-spk-atten", minIntervalMs = 2000L,
                extras = mapOf("triangleDb" to triangleDb, "sawDb" to sawDb, "squareDb" to squareDb)
            )
        )
    }

    /**
     * Amplitude ratio: -6 dB ≈ 0.501, -20 dB = 0.1, 0 dB = 1.0.
     */
    fun dbToLin(db: Double): Double = 10.0.pow(db / 20.0)

    /**
     * SINE and all SF3 instruments get 0 dB, which is unity gain after dbToLin.
     */
    fun waveformAttenOnSpeakerDb(w: WaveformType): Double = when (w) {
        WaveformType.TRIANGLE -> spkAttenTriangleDb
        WaveformType.SAW      -> spkAttenSawDb
        WaveformType.SQUARE   -> spkAttenSquareDb
        else -> 0.0
    }

    /**
     * Calculate the final gain in dB for a given frequency.
     *
     * Core algorithm:
     *  1) Edge handling: if freqHz is below the first point or above the last point, hold the edge value.
     *  2) Interior: locate the [a,b] segment that brackets freqHz and interpolate in **log-frequency** domain:
     *       t = (ln(f) - ln(fA)) / (ln(fB) - ln(fA))
     *       dB(f) = gA + t*(gB - gA)
     *  3) Clamp to [maxCutDb, maxBoostDb].
     *
     * Thread-safety:
     *  - Only reads the current curve/limits; safe for the audio callback thread.
     *  - We intentionally avoid allocations in the hot path.
     */
    fun gainDbAt(freqHz: Double): Double = gainDbAt(freqHz, WaveformType.SINE)

    fun gainDbAt(freqHz: Double, waveform: WaveformType): Double {
        // Waveforms with no curve of their own, such as PIANO, fall back to the SINE points array.
        val ptsLocal = curveByWaveform[waveform] ?: points
        // ln is undefined for non-positive input, so zero, negative, NaN and infinite frequencies
        // all read as a neutral 0 dB.
        if (ptsLocal.isEmpty() || !freqHz.isFinite() || freqHz <= 0.0) return 0.0

        // Outside the curve the edge gain is held flat, but it is still clamped to the current
        // limits.
        if (freqHz <= ptsLocal.first().fHz) return ptsLocal.first().dB.coerceIn(maxCutDb, maxBoostDb)
        if (freqHz >= ptsLocal.last().fHz)  return ptsLocal.last().dB.coerceIn(maxCutDb, maxBoostDb)

        // These starting values are placeholders; the edge returns above mean the sorted scan
        // below always finds a bracketing segment.
        var a = ptsLocal.first()
        var b = ptsLocal.last()
        var i = 0
        while (i < ptsLocal.size - 1) {
            val p = ptsLocal[i]
            val q = ptsLocal[i + 1]
            // The range includes both ends, so an exact control-point frequency matches the first
            // segment that contains it. That gives t = 0 or 1 and returns that point's own dB.
            if (freqHz in p.fHz..q.fHz) {
                a = p; b = q
                break
            }
            i++
        }

        val la = ln(a.fHz)
        val lb = ln(b.fHz)
        val lf = ln(freqHz)
        val t = ((lf - la) / (lb - la)).coerceIn(0.0, 1.0)
        // Worked example on the SINE curve: between 440 Hz (0 dB) and 493.883 Hz (-1.65 dB), the
        // geometric midpoint 466.16 Hz gives t = 0.5 and -0.825 dB.
        val gDb = a.dB + t * (b.dB - a.dB)
        // Clamping comes after interpolation. For example, after setLimits(3.0) the SINE 61.735 Hz
        // point reads +3 dB instead of +6.
        return gDb.coerceIn(maxCutDb, maxBoostDb)
    }
}
