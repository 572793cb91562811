/*
 * Wraps a downstream collector, mapping each Preferences snapshot to its UI scale override and
 * forwarding it.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.datastore.preferences.core.Preferences

import com.dormerex.NewTuner.data.PrefKeys

import kotlinx.coroutines.flow.FlowCollector

private class UiScaleOverrideCollector(
    private val collector: FlowCollector<Float?>
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // A missing key, or an exception while reading it, forwards null.
        val share = runCatching { value[PrefKeys.UI_SCALE_OVERRIDE] }.getOrNull()
        collector.emit(share)
    }
}
