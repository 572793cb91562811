package com.dormerex.NewTuner.data.auth

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import com.dormerex.NewTuner.data.PrefKeys
import kotlinx.coroutines.flow.first

/**
 * Restores the settings backup written at logout, but only for an active VIP (levels 1, 2, 9;
 * level 9 never expires).
 */
object VipRestoreGuard {

    suspend fun maybeRestoreByVip(context: Context, prefsDataStore: DataStore<Preferences>): Boolean {
        val p = prefsDataStore.data.first()
        val level = p[PrefKeys.VIP_LEVEL] ?: 0
        if (level !in setOf(1, 2, 9)) return false
        val end = p[PrefKeys.VIP_EXPIRES_AT_MS]
        if (level != 9 && (end == null || end <= System.currentTimeMillis())) return false
        return PrefsBackupRestorer.restoreLatestEnsuringDelete(context, prefsDataStore)
    }
}
