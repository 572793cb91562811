/*
 * Passes a sample rate to the native bridge and turns any thrown error into a failed Result.
 */
package com.dormerex.NewTuner.ui.components

import com.dormerex.NewTuner.NativeBridge

suspend fun setAnalysisSampleRate(fsInt: Int): Result<Unit> {
    return runCatching { NativeBridge.setAnalysisSampleRate(fsInt) }
}
