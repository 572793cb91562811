/*
 * Maps each preferences snapshot to the reference-tone EQ flag, emitting true when the key is
 * unset, so the downstream Boolean? is never given null.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.datastore.preferences.core.Preferences
import com.dormerex.NewTuner.data.PrefKeys
import kotlinx.coroutines.flow.FlowCollector

class RefToneEqCollector<T : Any?>(private val downstream: FlowCollector<Boolean?>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences
    ): Unit = downstream.emit(value[PrefKeys.REF_EQ_ENABLED] ?: true)
}
