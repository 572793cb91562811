/*
 * Saves each SixState a flow emits into the app DataStore on the IO dispatcher, storing scale and
 * chart style as strings.
 */
package com.dormerex.NewTuner.ui.components

import android.content.Context
import androidx.datastore.preferences.core.edit
import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.getAppDataStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

        internal class SpectrumSettingsCollector(private val context: Context) :

        FlowCollector<SixState> {

        override suspend fun emit(ws: SixState) {

                // emit does not return until the edit completes, so a flow collected with this
                // collector saves its values one at a time and in order.
                withContext(Dispatchers.IO) {

                        // All six keys are written in one edit block and committed together. Only
                        // SpectrumScale.Log is saved as LOG, and every other scale is saved as
                        // LINE.
                        context.getAppDataStore().edit { p ->
                                p[PrefKeys.SPECTRUM_SCALE_MODE] =
                                        if (ws.scale ==
                                                        com.dormerex.NewTuner.ui.components.SpectrumScale
                                                                .Log
                                        )
                                                "LOG"
                                        else "LINE"
                                p[PrefKeys.SPECTRUM_FFT_N] = ws.fftN
                                p[PrefKeys.SPECTRUM_LABEL_PEAK_DOTS] = ws.peakDots
                                p[PrefKeys.SPECTRUM_LABEL_FREQ] = ws.freqLabel
                                // There is no else branch, so adding a ChartStyle case fails to
                                // compile until it gets a string here.
                                p[PrefKeys.SPECTRUM_CHART_STYLE] =
                                        when (ws.chartStyle) {

                                                ChartStyle.Line -> "LINE"
                                                ChartStyle.Area -> "AREA"
                                                ChartStyle.Bars -> "BARS"
                                        }
                                p[PrefKeys.SPECTRUM_FLOOR_DB_LAST] = ws.floorDb
                        }
                }
        }
}
