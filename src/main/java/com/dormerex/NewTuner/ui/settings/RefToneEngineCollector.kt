/*
 * Copies each received string unchanged into the reference tone engine label, keeping the other UI
 * fields as they are.
 */
package com.dormerex.NewTuner.ui.settings

import kotlinx.coroutines.flow.FlowCollector

internal class RefToneEngineCollector(private val model: SettingsViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        model._ui.emit(model._ui.value.copy(refToneEngineLabel = value))
    }
}
