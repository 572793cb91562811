/*
 * Eases float arrays from the last rendered output toward each pushed frame. Push, render and
 * reset share the endpoints and timestamps under one lock, so a producer thread and a drawing
 * thread can call them concurrently.
 */
package com.dormerex.NewTuner.ui.components

internal class StripInterpolator(
    private val size: Int,
    durationMs: Long
) {
    /**
     * Only later assignments are clamped to 6..28 ms; the constructor value is stored as given.
     */
    var durationMs: Long = durationMs
        set(value) {
            field = value.coerceIn(6L, 28L)
        }

    private val lock = Any()

    private var t0Ns = 0L
    private var t1Ns = 0L
    private var prev = FloatArray(size)
    private var next = FloatArray(size)

    fun reset(nowNs: Long, frame: FloatArray) {
        synchronized(lock) {
            // A frame of the wrong size becomes all zeros here, while push pads or truncates it
            // instead.
            val f = if (frame.size == size) frame else FloatArray(size)
            prev = f.copyOf()
            next = f.copyOf()
            t0Ns = nowNs
            t1Ns = nowNs
        }
    }

    fun push(nowNs: Long, frame: FloatArray, newDurationMs: Long? = null) {
        synchronized(lock) {
            if (newDurationMs != null) {
                durationMs = newDurationMs
            }

            // 切新目标前记录当前插值输出。
            prev = render(nowNs)

            val incoming = when {
                frame.size == size -> frame.copyOf()
                else -> FloatArray(size) { idx -> frame.getOrNull(idx) ?: 0f }
            }
            next = incoming

            t0Ns = nowNs
            t1Ns = nowNs + durationMs * 1_000_000L
        }
    }

    fun render(nowNs: Long): FloatArray {
        synchronized(lock) {
            val t1 = t1Ns
            val t0 = t0Ns
            // This holds right after reset, so the frame is returned with no easing.
            if (t1 <= t0) {
                return next.copyOf()
            }
            val total = (t1 - t0).toDouble()
            // t 越界时钳位到 [0,1]。
            val t = ((nowNs - t0).toDouble() / total).coerceIn(0.0, 1.0)
            // smoothstep(t)=t*t*(3-2t)，在两端有零导数，插值起止平滑。
            val eased = (t * t * (3.0 - 2.0 * t)).toFloat()
            // At a quarter of the window eased is 0.15625, and at half it is 0.5.
            return FloatArray(size) { idx ->
                prev[idx] + (next[idx] - prev[idx]) * eased
            }
        }
    }
}
