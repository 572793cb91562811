/*
 * Maps each emitted value, cast to DataStore Preferences, to its avatar local path entry, which
 * may be null, and forwards that downstream.
 */
package com.dormerex.NewTuner.ui.settings

class MemberDetailFlowCollector<T>(
    private val unsafeFlow: kotlinx.coroutines.flow.FlowCollector<Any?>
) : kotlinx.coroutines.flow.FlowCollector<T> {
    override suspend fun emit(value: T) {
        unsafeFlow.emit((value as androidx.datastore.preferences.core.Preferences).get(com.dormerex.NewTuner.data.PrefKeys.AVATAR_LOCAL_PATH))
    }
}
