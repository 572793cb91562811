/*
 * Writes member display values to the auth DataStore. Each setter is its own edit, so setting
 * several fields is several separate transactions, not one update.
 */
package com.dormerex.NewTuner.data.auth

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.dormerex.NewTuner.data.getAuthDataStore

/** Member cache written by the pre-show bootstrap (display values; VIP_LEVEL stays the app's own). */
class AuthPrefs(context: Context) {

    /**
     * The store comes from the application context, not from whatever context was passed in.
     */
    private val ds = context.applicationContext.getAuthDataStore()

    suspend fun setVipToken(v: String) = ds.edit { it[VIP_TOKEN] = v }
    suspend fun setVipLevel(v: Int) = ds.edit { it[VIP_LEVEL] = v }
    suspend fun setVipDueAt(v: String) = ds.edit { it[VIP_DUE_AT] = v }
    /**
     * A null value removes the key instead of storing a default, so readers see the valid-days
     * value as absent.
     */
    suspend fun setVipValidDays(v: Int?) = ds.edit { p -> v?.let { p[VIP_VALID_DAYS] = it } ?: p.remove(VIP_VALID_DAYS) }
    suspend fun setAvatar(v: String) = ds.edit { it[AVATAR] = v }
    suspend fun setHasAccount(v: Boolean) = ds.edit { it[HAS_ACCOUNT] = v }

    private companion object {
        val VIP_TOKEN = stringPreferencesKey("auth_vip_token")
        val VIP_LEVEL = intPreferencesKey("auth_vip_level")
        val VIP_DUE_AT = stringPreferencesKey("auth_vip_due_at")
        val VIP_VALID_DAYS = intPreferencesKey("auth_vip_valid_days")
        val AVATAR = stringPreferencesKey("auth_avatar")
        val HAS_ACCOUNT = booleanPreferencesKey("auth_has_account")
    }
}
