/*
 * Turns debug file logging on or off in order: it saves the flag through a suspending DataStore
 * edit, updates the Kotlin file sink, and then updates the native logger.
 */
package com.dormerex.NewTuner.ui.logs

import android.content.Context
import androidx.datastore.preferences.core.edit
import com.dormerex.NewTuner.NativeBridge
import com.dormerex.NewTuner.data.getAppDataStore
import com.dormerex.NewTuner.logging.FileLogSink

internal suspend fun applyFileLogging(appCtx: Context, enabled: Boolean) {
    appCtx.getAppDataStore().edit { prefs ->
        setDebugFileLogEnabled(prefs, enabled)
    }
    FileLogSink.setEnabled(enabled)
    if (enabled) {
        // The sink instance is requested only when enabling.
        FileLogSink.getInstance(appCtx)
    }
    NativeBridge.setNativeFileLoggingEnabled(enabled)
}
