/*
 * Sends the stored floor and dBFS mode to the native layer and rebuilds its U8 buffer. Exceptions
 * from any native call are caught and logged as a warning, not thrown.
 */
package com.dormerex.NewTuner.ui.components

import androidx.compose.runtime.MutableState
import com.dormerex.NewTuner.NativeBridge
import com.dormerex.NewTuner.logging.AppLog

private fun reapplyFloorDeferred(floorDbState: MutableState<Float>, TAG_R: String) {
    runCatching {
        NativeBridge.setSpectrumDbfs(true);
        NativeBridge.setSpectrumFloorDb(floorDbState.value);
        // The rate is truncated to Int and raised to at least 1, so a zero rate is sent as 1.
        NativeBridge.setAnalysisSampleRate(querySampleRateHz().toInt().coerceAtLeast(1));
        // Toggle quantization off and on so the U8 buffer is rebuilt with the new floor
        NativeBridge.enableQuantizedU8(false); NativeBridge.enableQuantizedU8(true);
    }.onSuccess {
        // The log passes a key and a 2000 ms minimum interval to AppLog.
        AppLog.d(TAG_R, AppLog.Opts(key = "floor-apply", minIntervalMs = 2000L)) { "floor applied=${floorDbState.value} (deferred), U8 rebuilt" }
    }.onFailure {
        AppLog.w(TAG_R, { "Reapply floor (deferred) failed: ${it.message}" })
    }
}
