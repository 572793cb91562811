/*
 * Wraps the preferences flow so that collecting it sends each snapshot through
 * AccentPrefCollector, which emits one accent pair per snapshot.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AccentPrefFlow(
    private val source: Flow<Preferences>,
) : Flow<AccentValue> {
    override suspend fun collect(collector: FlowCollector<AccentValue>) {
        source.collect(AccentPrefCollector(collector))
    }
}
