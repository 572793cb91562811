/*
 * Stores the given checked state as the metronome background-play preference in the app DataStore
 * each time it is invoked.
 */
package com.dormerex.NewTuner.ui.settings

import android.content.Context
import androidx.datastore.preferences.core.edit
import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.getAppDataStore
import kotlinx.coroutines.CoroutineScope

class MetronomeBgPlaySwitchEdit(private val ctx: Context?, private val checked: Boolean) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Runs as one DataStore edit transaction and suspends until written; ctx must be non-null.
        ctx!!.getAppDataStore().edit { p ->
            p[PrefKeys.METRONOME_BG_PLAY_ENABLED] = checked
        }
    }
}
