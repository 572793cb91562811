/*
 * Maps each preferences snapshot to a name and hex pair.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.datastore.preferences.core.Preferences
import com.dormerex.NewTuner.data.PrefKeys
import kotlinx.coroutines.flow.FlowCollector

internal class AccentPrefCollector(
    private val downstream: FlowCollector<AccentValue>,
) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        // Each key falls back on its own, so a stored name with no hex still gets the default hex.
        val name = value[PrefKeys.ACCENT_THEME_NAME] ?: "琥珀黄"
        val hex = value[PrefKeys.ACCENT_COLOR_HEX] ?: "#FFC300"
        downstream.emit(name to hex)
    }
}
