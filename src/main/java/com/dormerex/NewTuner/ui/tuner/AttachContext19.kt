/*
 * Keeps the view model's reference flag in step with the stored preference for as long as the
 * calling coroutine runs.
 */
package com.dormerex.NewTuner.ui.tuner

import android.content.Context

import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.getAppDataStore

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

// --- BEGIN FILE: AttachContext19 ---
suspend fun attachContext19(appContext: Context, viewModel: TunerViewModel) {
    // Unlike the landscape flag, an unset key defaults to true, so the feature starts enabled;
    // unchanged values are not re-emitted.
    appContext.getAppDataStore().data.map { p -> p[PrefKeys.REF_EQ_ENABLED] ?: true }
        .distinctUntilChanged()
        .collect { enabled -> viewModel._refEqEnabled.value = enabled }
}
// --- END FILE: AttachContext19 ---
