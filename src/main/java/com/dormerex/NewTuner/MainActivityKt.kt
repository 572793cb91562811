package com.dormerex.NewTuner

import android.content.res.Resources
import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowInfoTracker
import com.dormerex.NewTuner.ui.utils.LocalSystemDensity
import com.dormerex.NewTuner.ui.utils.ResourcesDensityScaler
import kotlin.math.roundToInt

@Composable
private fun rememberFoldingInfo(): FoldingInfo {
    // Without an activity, no folds are reported and the layout is never marked ready.
    val activity = LocalActivity.current ?: return FoldingInfo(emptyList(), false)
    val lifecycleOwner = LocalLifecycleOwner.current
    val features = remember { mutableStateOf<List<FoldingFeature>>(emptyList()) }
    // Becomes true on the first layout emission, even when that emission lists no folds.
    val wmReady = remember { mutableStateOf(false) }

    LaunchedEffect(activity, lifecycleOwner) {
        // Collection stops below STARTED and restarts on return, so features keep following
        // posture changes.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            val tracker = WindowInfoTracker.getOrCreate(activity)
            tracker.windowLayoutInfo(activity).collect { info ->
                wmReady.value = true
                features.value = info.displayFeatures.mapNotNull { it as? FoldingFeature }
            }
        }
    }

    return FoldingInfo(features.value, wmReady.value)
}

@Composable
fun rememberUiScale(): Float {
    val systemDensity = LocalSystemDensity.current
    val dm = Resources.getSystem().displayMetrics
    val widthDp = (dm.widthPixels / systemDensity.density).roundToInt()
    val heightDp = (dm.heightPixels / systemDensity.density).roundToInt()
    val smallest = minOf(widthDp, heightDp)
    val largest = maxOf(widthDp, heightDp)
    // coerceAtLeast(1) avoids dividing by zero; 411x915dp gives a ratio of about 2.23.
    val aspectRatio = largest.toFloat() / smallest.coerceAtLeast(1)

    val foldingInfo = rememberFoldingInfo()
    // Until the first layout report the folds are unknown: the scale already applied stays, so a
    // fold arriving later cannot flip it and recreate the activity each time it starts.
    if (!foldingInfo.wmReady) return ResourcesDensityScaler.appliedScale
    val features = foldingInfo.features

    val hasFold = features.isNotEmpty()
    val foldCount = features.size
    val isTri = foldCount >= 2
    val isDualFold = hasFold && !isTri
    val hasHorizontalFlat = features.any { it.state == FoldingFeature.State.FLAT }

    val isSquareish = aspectRatio < 1.3f
    // Needs two or more fold features, at least one FLAT, a shortest side of at least 600dp, and
    // either a long side of 1000dp or a non-squareish shape.
    val isDualFoldTablet = isTri && hasHorizontalFlat && (smallest >= 600) && (largest >= 1000 || !isSquareish)
    // A device with a fold counts as a tablet only when it also qualifies as isDualFoldTablet.
    // Without a fold, a shortest side of 600dp is enough.
    val isTablet = (smallest >= 600) && (hasFold && !isDualFoldTablet).not()


    // Order matters: squareish screens get 1.0 before any tablet check, so a 900x1000dp display
    // (ratio 1.11) stays at 1.0.
    val targetScale = when {
        /* Check 1: Squareish - these devices always use scale=1.  */
        isSquareish -> 1.0f to "Squareish_ratio<1.30_force1.0"

        /* Check 2: Dual-Fold Phone - checked after squareish. */
        isDualFold -> 1.0f to "DualFold_force1.0"

        /* Check 3: Not a tablet (shortest side under 600dp, or a fold that is not a tablet). */
        !isTablet -> 1.0f to "NotTablet_scale1.0"

        /* Check 4: Smaller tablets with a shortest side under 840dp. */
        smallest < 840 && !isDualFoldTablet -> 1.3f to "Tablet_scale1.30"

        /* Check 5: Otherwise, it's a large tablet or a tri-fold device. */
        else -> 1.5f to "TabletOrTriFold_scale1.50"
    }

    val (scale, reason) = targetScale
    return scale
}
@Composable
fun rememberFoldingFeatures(): List<FoldingFeature> {
    val activity = LocalActivity.current ?: return emptyList()
    val lifecycleOwner = LocalLifecycleOwner.current
    val features = remember { mutableStateOf<List<FoldingFeature>>(emptyList()) }

    LaunchedEffect(activity, lifecycleOwner) {
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            val tracker = WindowInfoTracker.getOrCreate(activity)
            tracker.windowLayoutInfo(activity).collect { info ->
                features.value = info.displayFeatures.mapNotNull { it as? FoldingFeature }
            }
        }
    }

    return features.value
}
