package com.dormerex.NewTuner.ui.components

import com.dormerex.NewTuner.NativeBridge

// Falls back to 0 when the native call fails.
suspend fun readSampleRate(): Int {
    // A failed call and a native result of 0 look identical to callers.
    return runCatching { NativeBridge.getSampleRateHz() }.getOrDefault(0)
}
