/*
 * Collects the app data store as a flow of temperament names, passing only changed names on to the
 * collect block.
 */
package com.dormerex.NewTuner.ui.tuner

import android.content.Context
import com.dormerex.NewTuner.data.getAppDataStore
import kotlinx.coroutines.flow.distinctUntilChanged

private suspend fun temperamentWatcher(
    appContext: Context,
    model: TunerViewModel
) {
    TemperamentWatcherMapFlow(appContext.getAppDataStore().data)
        .distinctUntilChanged()
        .collect { }
}
