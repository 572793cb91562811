/*
 * Parses each incoming notation string with parseNotationKey and stores that key's title from the
 * model as the notation label, keeping other UI fields unchanged.
 */
package com.dormerex.NewTuner.ui.settings

import com.dormerex.NewTuner.services.parseNotationKey

import kotlinx.coroutines.flow.FlowCollector

internal class NotationCollector(private val model: SettingsViewModel) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        val k = parseNotationKey(value)
        model._ui.emit(model._ui.value.copy(notationLabel = model.notationTitleOf(k)))
    }
}
