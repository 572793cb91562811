/*
 * Stores the MQTT credentials and the JWT expiry in ms under private session keys of the given
 * DataStore. getAccessToken reads PrefKeys.ACCT_ACCESS_TOKEN_STR from that same store, so it finds
 * a token only when ds is the store that token is written to.
 */
package com.dormerex.NewTuner.domain.bootstrap

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import com.dormerex.NewTuner.data.PrefKeys
import kotlinx.coroutines.flow.first

/** Session values in the account store; the access token is the one TokenStore keeps. */
class LoginSession(private val ds: DataStore<Preferences>) {

    suspend fun saveMqttIdentity(user: String?, pass: String?) {
        ds.edit { p ->
            user?.let { p[MQTT_USER] = it } ?: p.remove(MQTT_USER)
            pass?.let { p[MQTT_PASS] = it } ?: p.remove(MQTT_PASS)
        }
    }

    suspend fun saveJwtExpMs(ms: Long) {
        ds.edit { it[JWT_EXP_MS] = ms }
    }

    /**
     * A blank token reads as null.
     */
    suspend fun getAccessToken(): String? = ds.data.first()[PrefKeys.ACCT_ACCESS_TOKEN_STR]?.takeIf { it.isNotBlank() }

    private companion object {
        val MQTT_USER = stringPreferencesKey("session_mqtt_user")
        val MQTT_PASS = stringPreferencesKey("session_mqtt_pass")
        val JWT_EXP_MS = longPreferencesKey("session_jwt_exp_ms")
    }
}
