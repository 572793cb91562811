/*
 * Polls native spectrum bars until the coroutine is cancelled, scales them to 0..1 in the reused
 * bars01Buf, and passes each non-empty frame to lerp. The U8 source is tried first, and the float
 * dB source only if it returns nothing. If both yield no bars, the old target stays.
 */
package com.dormerex.NewTuner.ui.components

import com.dormerex.NewTuner.NativeBridge
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

private suspend fun CoroutineScope.readSpectrumBars(
    binCount: Int,
    bars01Buf: FloatArray,
    barsU8: ByteArray,
    floorLocal: Float,
    tmpF: FloatArray,
    lerp: LerpBuffer,
    readDelayMs: Long
) {
    while (isActive) {
        var valid = 0
        val n1 = runCatching { NativeBridge.acquireSpectrumBarsU8ReadOnlyBuffer(barsU8) }
            .getOrDefault(0)
        if (n1 > 0) {
            val n = n1.coerceAtMost(binCount)
            var i = 0
            while (i < n) {
                // Masking with 0xFF reads the byte as 0..255, so a byte of -1 becomes 1.0.
                bars01Buf[i] = (barsU8[i].toInt() and 0xFF) * (1f / 255f); i++
            }
            // Bins past n are zeroed so values from an earlier, longer frame do not linger.
            var j = n
            while (j < binCount) {
                bars01Buf[j] = 0f; j++
            }
            valid = n
        } else {
            // Fallback: map float dB values from floorLocal..0 into 0..1
            val n2 = runCatching { NativeBridge.acquireSpectrumBarsF32ReadOnlyBuffer(tmpF) }
                .getOrDefault(0)
            if (n2 > 0) {
                val n = n2.coerceAtMost(binCount)
                // A floor of -90 gives a range of 90, so -45 dB maps to 0.5. A floor at or above 0
                // clamps the range to 0.001.
                val range = (0f - floorLocal).coerceAtLeast(1e-3f)
                var i = 0
                while (i < n) {
                    val v = (tmpF[i] - floorLocal) / range
                    bars01Buf[i] = v.coerceIn(0f, 1f); i++
                }
                var j = n
                while (j < binCount) {
                    bars01Buf[j] = 0f; j++
                }
                valid = n
            }
        }
        if (valid > 0) lerp.updateTarget(bars01Buf)
        delay(readDelayMs)
    }
}
