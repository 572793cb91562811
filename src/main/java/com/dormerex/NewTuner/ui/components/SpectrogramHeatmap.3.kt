/*
 * Shows a spectrogram heatmap under a top bar with two buttons that move the spectrum floor down
 * or up by 3 dB. The floor is held in local Compose state, floorLocal. Each click updates it,
 * saves it through saveSpectrumFloorDb on a coroutine and pushes it to NativeBridge. Below the
 * bar, a fixed-width frequency tick pane sits beside a SpectrogramCanvas that reads floorLocal, so
 * a click recomposes the heatmap with the new floor. Both panes get the same switch_flip and
 * maxFreqHz, so their frequency axes match.
 */
package com.dormerex.NewTuner.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.dormerex.NewTuner.NativeBridge
import com.dormerex.NewTuner.logging.AppLog
import com.dormerex.NewTuner.ui.tuner.TunerViewModel
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.min
import kotlinx.coroutines.launch

@Composable
fun SpectrogramHeatmap(
    cols: Int,
    rows: Int,
    binCount: Int,
    writeIndex: AtomicInteger,
    topDb: Float,
    floorDb: Float,
    maxFreqHz: Float,
    lowColor: Color,
    highColor: Color,
    model: TunerViewModel,

    modifier: Modifier = Modifier,
    switch_flip: Boolean = true,
    displayBucketPct: Float = 0.60f
) {
    val tag = "SpectrogramHeatmap"
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    // Seeded once from floorDb. Because remember has no key, a later floorDb argument does not
    // reset it, so the buttons own the value after the first composition.
    var floorLocal by remember { mutableStateOf(floorDb) }
    // These are read-only vals with no setter, so freqZoom stays 1 and frozen stays false, and the
    // canvas always gets true as its last argument.
    val freqZoom by remember { mutableStateOf(1f) }
    val frozen by remember { mutableStateOf(false) }

    Scaffold(
        modifier = modifier,
        topBar = {
            Row {
                // Local state changes first, so the canvas recomposes at once. Saving runs off the
                // click path, and runCatching keeps a native failure from escaping the handler.
                // From -88 dBFS, a click gives -91, which is clamped to -90.
                TextButton(onClick = {
                    // Lower the spectrum floor by 3 dB, clamped to [-90, 0] dBFS
                    val newFloor = (floorLocal - 3f).coerceIn(-90f, 0f)
                    floorLocal = newFloor
                    AppLog.i(tag, AppLog.Opts("floor", 400L)) { "Spectrum floor adjusted: $newFloor dBFS" }
                    scope.launch { saveSpectrumFloorDb(ctx, newFloor) }
                    runCatching { NativeBridge.setSpectrumFloorDb(newFloor) }
                }) {
                    Text("Floor -3 dB")
                }
                TextButton(onClick = {
                    // Raise the spectrum floor by 3 dB, clamped to [-90, 0] dBFS
                    val newFloor = (floorLocal + 3f).coerceIn(-90f, 0f)
                    floorLocal = newFloor
                    AppLog.i(tag, AppLog.Opts("floor", 400L)) { "Spectrum floor adjusted: $newFloor dBFS" }
                    scope.launch { saveSpectrumFloorDb(ctx, newFloor) }
                    runCatching { NativeBridge.setSpectrumFloorDb(newFloor) }
                }) {
                    Text("Floor +3 dB")
                }
            }
        }
    ) { innerPadding ->
        Row(
            modifier = Modifier
                .padding(innerPadding)
                .padding(top = 8.dp)
                .fillMaxSize()
        ) {
            FrequencyTicksPane(
                Modifier
                    .fillMaxHeight()
                    .width(32.dp)
                    .padding(start = 2.dp, end = 2.dp),
                switch_flip,
                maxFreqHz,
                freqZoom
            )
            // min caps the top at 0 dBFS, so a topDb of 6 is passed as 0. The floor passed here is
            // floorLocal, not the floorDb argument.
            SpectrogramCanvas(
                Modifier
                    .fillMaxSize()
                    .clipToBounds()
                    .background(Color.Transparent),
                cols,
                rows,
                binCount,
                floorLocal,
                min(0f, topDb),
                switch_flip,
                maxFreqHz,
                displayBucketPct,
                lowColor,
                highColor,
                writeIndex,
                model,
                !frozen
            )
        }
    }
}
