package com.dormerex.NewTuner.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import java.util.zip.CRC32
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

// Helpers to read/write through mutableStateOf
private fun readIntState(s: MutableState<Int>) = s.value
private fun writeIntState(s: MutableState<Int>, v: Int) { s.value = v }
private fun readLongState(s: MutableState<Long>) = s.value
private fun writeLongState(s: MutableState<Long>, v: Long) { s.value = v }

// ----- helpers (read/write Compose state) -----
private fun readBoolState(s: MutableState<Boolean>) = s.value
private fun writeBoolState(s: MutableState<Boolean>, v: Boolean) { s.value = v }

// ------- Colors & LUTs -------
private fun argbToHsv(argb: Int): FloatArray {
    val hsv = FloatArray(3)
    android.graphics.Color.colorToHSV(argb, hsv)
    return hsv
}

// Returns an ARGB int; saturation and value are clamped to [0..1], alpha to [0..255].
private fun hsvToArgb(hue: Float, saturation: Float, value: Float, alpha: Int = 255): Int {
    // HSVToColor returns an opaque colour, so its RGB is masked and the requested alpha is
    // applied.
    val alphaBits = alpha.coerceIn(0, 255) shl 24
    return (android.graphics.Color.HSVToColor(
        floatArrayOf(hue, saturation.coerceIn(0f, 1f), value.coerceIn(0f, 1f))
    ) and 0xFFFFFF) or alphaBits
}

// 256 evenly spaced stops tinted by the hue and saturation of the theme colour.
private fun themeStopsForMode(mode: Int, themeArgb: Int, isDark: Boolean): List<Pair<Float, Int>> {
    val hsv = argbToHsv(themeArgb)
    val hue = hsv[0]
    val saturation = hsv[1].coerceIn(0f, 1f)

    fun colorAt(t: Float): Int {
        val x = t.coerceIn(0f, 1f)
        if (!isDark) {
            // Light theme: pale background, saturation grows with energy
            return hsvToArgb(
                hue,
                ((x.toDouble().pow(0.95).toFloat() * 0.9f + 0.1f) * saturation).coerceIn(0f, 1f),
                (x * 0.12f + 0.88f).coerceIn(0f, 1f),
                255
            )
        }
        val d = x.toDouble()
        // At x=0 the saturation is 0.3 times the theme saturation and the value is 0.12; at x=1
        // the value reaches 0.97.
        val s = (d.pow(0.9).toFloat() * 0.7f + 0.3f) * saturation
        val v = d.pow(0.95).toFloat() * 0.85f + 0.12f
        return hsvToArgb(hue, s.coerceIn(0f, 1f), v.coerceIn(0f, 1f), 255)
    }

    val stops = ArrayList<Pair<Float, Int>>(256)
    for (i in 0 until 256) {
        val t = i / 255f
        stops.add(t to colorAt(t))
    }
    return stops
}

// Samples the stops into an RGB lookup table (no alpha) by linear interpolation per channel.
private fun gradientRgbFromStops(stops: List<Pair<Float, Int>>, size: Int = 1024): IntArray {
    val lut = IntArray(size)
    for (i in 0 until size) {
        val t = i.toFloat() / (size - 1)
        // A t before the first stop falls back to stop 0. The last stop has no successor, so its
        // colour holds.
        val idx = stops.indexOfLast { it.first <= t }.coerceAtLeast(0)
        val (t0, c0) = stops[idx]
        val (t1, c1) = stops.getOrNull(idx + 1) ?: (1f to c0)
        // The floor on the divisor avoids division by zero when stops share a position.
        val w = ((t - t0) / (t1 - t0).coerceAtLeast(1e-6f)).coerceIn(0f, 1f)
        val r0 = (c0 ushr 16) and 0xFF
        val g0 = (c0 ushr 8) and 0xFF
        val b0 = c0 and 0xFF
        val r = (r0 + (((c1 ushr 16) and 0xFF) - r0) * w).toInt().coerceIn(0, 255)
        val g = (g0 + (((c1 ushr 8) and 0xFF) - g0) * w).toInt().coerceIn(0, 255)
        lut[i] = (b0 + ((c1 and 0xFF) - b0) * w).toInt().coerceIn(0, 255) or
            ((r shl 16) or (g shl 8))
    }
    return lut
}

// Luminance-matched gray of the background; falls back to a fixed gray when it is transparent.
private fun neutralGrayForBackground(background: Color, isDark: Boolean): Int {
    // Uses Rec. 709 luma weights on the opaque colour.
    if (background.alpha > 0f) {
        val argb = background.copy(alpha = 1f).toArgb()
        val gray = (((argb ushr 16) and 0xFF) * 0.2126f +
            ((argb ushr 8) and 0xFF) * 0.7152f +
            (argb and 0xFF) * 0.0722f).toInt().coerceIn(0, 255)
        return gray or ((gray shl 16) or (gray shl 8))
    }
    if (isDark) {
        return 0x303030
    }
    return 0xC0C0C0
}

private fun mixRgb(from: Int, to: Int, amount: Float): Int {
    val t = amount.coerceIn(0f, 1f)
    val r0 = (from ushr 16) and 0xFF
    val g0 = (from ushr 8) and 0xFF
    val b0 = from and 0xFF
    val r = (r0 + (((to ushr 16) and 0xFF) - r0) * t).toInt().coerceIn(0, 255)
    val g = (g0 + (((to ushr 8) and 0xFF) - g0) * t).toInt().coerceIn(0, 255)
    return (b0 + ((to and 0xFF) - b0) * t).toInt().coerceIn(0, 255) or
        ((r shl 16) or (g shl 8))
}

// Maps a normalized column to pixels through the LUT; row 0 of the column ends at the bottom.
private fun colToPixelsArgbLut(column: FloatArray, lut: IntArray, outPixels: IntArray) {
    val n = column.size
    val maxIdx = lut.size - 1
    // Writes in reverse so that the first bin ends up on the last pixel row.
    var y = n - 1
    for (i in 0 until n) {
        // Example: with a 1024-entry LUT, 0.5 maps to index 511. outPixels must hold at least
        // column.size entries.
        outPixels[y] = lut[(column[i].coerceIn(0f, 1f) * maxIdx).toInt().coerceIn(0, maxIdx)]
        y--
    }
}

// Fills [binStart, binEnd) of FFT bins for every display band, on a log or linear frequency axis.
private fun rebuildBinMap(
    bandCount: Int,
    binStart: IntArray,
    binEnd: IntArray,
    binMapReady: MutableState<Boolean>,
    sampleRate: Float,
    maxFreqHz: Float,
    binCount: Int,
    logScale: Boolean,
    minFreqHz: Float
) {
    val lastBin = binCount - 1
    // Example: sampleRate 48000 with binCount 2049 gives 4096/48000, about 0.085 bins per Hz.
    // max(2, …) keeps the divisor nonzero for tiny binCount.
    val binsPerHz = 1f / (sampleRate / max(2, lastBin * 2))
    if (logScale) {
        // lo is kept at least 1 Hz and below maxFreqHz so that the log ratio is defined and
        // greater than 1.
        var lo = max(1f, min(minFreqHz, 0.99f * maxFreqHz))
        // Example: 20 to 20000 Hz over 100 bands gives a ratio of about 1.0715 per band.
        val ratio = (maxFreqHz / lo).coerceAtLeast(1.0001f).pow(1f / bandCount)
        var band = 0
        while (band < bandCount) {
            val hi = lo * ratio
            val start = floor(lo * binsPerHz).toInt().coerceIn(0, lastBin)
            val end = ceil(hi * binsPerHz).toInt().coerceIn(0, binCount)
            binStart[band] = start
            // Every band covers at least one bin, so later peak ranges are never empty. Narrow
            // low-frequency bands may share a bin.
            binEnd[band] = max(start + 1, end)
            band++
            lo = hi
        }
    } else {
        val hzPerBand = maxFreqHz / bandCount
        for (band in 0 until bandCount) {
            val start = floor(band * hzPerBand * binsPerHz).toInt().coerceIn(0, lastBin)
            val end = ceil((band + 1) * hzPerBand * binsPerHz).toInt().coerceIn(0, binCount)
            binStart[band] = start
            binEnd[band] = max(start + 1, end)
        }
    }
    // The flag is set only after both arrays are fully written.
    writeBoolState(binMapReady, true)
}

// Stores the maximum unsigned byte of every block of blockSize bytes.
private fun buildU8BlockMax(blockSize: Int, bytes: ByteArray, blockMax: IntArray, count: Int) {
    // Blocks round up. With count 1000 and blockSize 64 there are 16 blocks, and the last one
    // holds 40 bytes.
    val blocks = (count + blockSize - 1) / blockSize
    var block = 0
    var i = 0
    while (block < blocks) {
        val next = i + blockSize
        val end = min(next, count)
        var peak = 0
        while (i < end) {
            val v = bytes[i].toInt() and 0xFF
            if (v > peak) {
                peak = v
            }
            i++
        }
        blockMax[block] = peak
        block++
        i = next
    }
}

// Peak unsigned byte in [from, to): scans partial blocks at the edges, uses blockMax in between.
private fun peakU8InRange(blockSize: Int, bytes: ByteArray, blockMax: IntArray, from: Int, to: Int): Int {
    var peak = 0
    if (to <= from) {
        return 0
    }
    var i = from
    var block = from / blockSize
    val lastBlock = (to - 1) / blockSize
    // A range inside one block is scanned directly.
    if (block == lastBlock) {
        while (i < to) {
            val v = bytes[i].toInt() and 0xFF
            if (v > peak) {
                peak = v
            }
            i++
        }
        return peak
    }
    block++
    val headEnd = block * blockSize
    while (i < headEnd) {
        val v = bytes[i].toInt() and 0xFF
        if (v > peak) {
            peak = v
        }
        i++
    }
    // Whole inner blocks use their precomputed maxima. This requires blockMax to have been built
    // from these same bytes and blockSize.
    while (block < lastBlock) {
        val v = blockMax[block]
        if (v > peak) {
            peak = v
        }
        block++
    }
    // Scan the partial tail block byte by byte.
    var j = lastBlock * blockSize
    while (j < to) {
        val v = bytes[j].toInt() and 0xFF
        if (v > peak) {
            peak = v
        }
        j++
    }
    return peak
}

private fun signatureU8(crc: CRC32, bytes: ByteArray, length: Int): Int {
    crc.reset()
    crc.update(bytes, 0, length)
    // The length is mixed into the CRC so that buffers with the same CRC but different lengths
    // usually get different signatures; the unsigned CRC is truncated to Int.
    return (crc.value xor (length.toLong() shl 1)).toInt()
}

// Pseudo-signature over at most ~128 sampled, quantized dB values
private fun signatureDb(values: FloatArray, count: Int, quantum: Float = 0.25f): Int {
    // Sampling stride: with count 1000, step is 7, so about 143 values are hashed. A count of 0
    // returns 0.
    val step = max(1, count / 128)
    var hash = 0
    var i = 0
    while (i < count) {
        // Dividing by quantum makes dB changes smaller than 0.25 often leave the hash unchanged.
        hash = (hash * 131) xor (values[i] / quantum).toInt()
        i += step
    }
    return (count shl 2) xor hash
}

/**
 * lutSize must equal lut.size. The clamp keeps the index within 0 to lutSize-1.
 */
private fun applyGammaLut(lutSize: Int, lut: FloatArray, value: Float): Float =
    lut[(value.coerceIn(0f, 1f) * (lutSize - 1)).toInt()]
