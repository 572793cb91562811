/*
 * Wraps the preferences flow so that collecting it routes each snapshot through
 * AppearancePrefCollector and yields one appearance string per snapshot.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class AppearancePrefFlow(
    private val source: Flow<Preferences>,
) : Flow<String> {
    override suspend fun collect(collector: FlowCollector<String>) {
        source.collect(AppearancePrefCollector(collector))
    }
}
