/*
 * Keeps the view model's fullscreen flag in step with the stored preference, suspending until the
 * calling coroutine is cancelled.
 */
package com.dormerex.NewTuner.ui.tuner

import android.content.Context

import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.getAppDataStore

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

// --- BEGIN FILE: AttachContext17 ---
suspend fun attachContext17(appContext: Context, viewModel: TunerViewModel) {
    // With no fallback, an unset key maps to null and that null is written; distinctUntilChanged
    // drops writes caused by other keys changing.
    appContext.getAppDataStore().data.map { p -> p[PrefKeys.FULLSCREEN_ENABLED] }
        .distinctUntilChanged()
        .collect { enabled -> viewModel._fullscreenEnabled.value = enabled }
}
// --- END FILE: AttachContext17 ---
