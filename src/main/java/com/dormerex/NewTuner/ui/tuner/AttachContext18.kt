/*
 * Keeps the view model's landscape flag in step with the stored preference for as long as the
 * calling coroutine runs.
 */
package com.dormerex.NewTuner.ui.tuner

import android.content.Context

import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.getAppDataStore

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

// --- BEGIN FILE: AttachContext18 ---
suspend fun attachContext18(appContext: Context, viewModel: TunerViewModel) {
    // An unset key counts as false, so nothing is landscape until the user stores true; repeated
    // values are filtered before assignment.
    appContext.getAppDataStore().data.map { p -> p[PrefKeys.TUNER_LANDSCAPE_ENABLED] ?: false }
        .distinctUntilChanged()
        .collect { enabled -> viewModel._landscapeEnabled.value = enabled }
}
// --- END FILE: AttachContext18 ---
