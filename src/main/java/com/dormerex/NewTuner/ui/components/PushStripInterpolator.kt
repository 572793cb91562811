package com.dormerex.NewTuner.ui.components

import androidx.compose.runtime.MutableLongState
import kotlin.jvm.internal.Ref

// Push the latest smoothed reading into the interpolator, animated over the interp duration.
internal suspend fun pushStripInterpolator(
  stripIp: StripInterpolator,
  ema: Ref.ObjectRef<FloatArray>,
  interpMs: MutableLongState,
) {
  // Uses the same System.nanoTime clock as reset; target and duration are read at call time.
  stripIp.push(
    nowNs = System.nanoTime(),
    frame = ema.element,
    newDurationMs = interpMs.longValue,
  )
}
