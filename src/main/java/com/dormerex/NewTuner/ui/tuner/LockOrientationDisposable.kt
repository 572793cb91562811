/*
 * Puts the activity's saved requested orientation back when the Compose disposable effect holding
 * this result is disposed.
 */
package com.dormerex.NewTuner.ui.tuner

import android.app.Activity
import androidx.compose.runtime.DisposableEffectResult

internal class LockOrientationDisposable(
    private val activity: Activity,
    private val oldOrientation: Int
) : DisposableEffectResult {
    override fun dispose() {
        activity.requestedOrientation = oldOrientation
    }
}
