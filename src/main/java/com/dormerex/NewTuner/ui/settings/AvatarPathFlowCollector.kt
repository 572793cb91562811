/*
 * Adapts a collector of nullable strings so it can collect a Preferences flow, forwarding only the
 * stored avatar local path.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.datastore.preferences.core.Preferences
import com.dormerex.NewTuner.data.PrefKeys
import kotlinx.coroutines.flow.FlowCollector

class AvatarPathFlowCollector<T>(
    private val collector: FlowCollector<String?>
) : FlowCollector<T>{
    override suspend fun emit(
        value: T
    ) {
        // A value that is not Preferences throws ClassCastException, and a missing key forwards
        // null.
        val path = (value as Preferences)[PrefKeys.AVATAR_LOCAL_PATH]
        collector.emit(path)
    }
}
