/*
 * Maps each DataStore snapshot to the personalized-recommendation flag, forwarding true when the
 * key is absent or reading it throws, so downstream never gets null.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.datastore.preferences.core.Preferences
import com.dormerex.NewTuner.data.PrefKeys
import kotlinx.coroutines.flow.FlowCollector

class PersonalizedRecommendCollector<T : Any?>(private val downstream: FlowCollector<Boolean>) :
        FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        val v = runCatching { value[PrefKeys.PERSONALIZED_RECOMMENDATION_ENABLED] }.getOrNull()
        downstream.emit(v ?: true)
    }
}
