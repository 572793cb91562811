/*
 * Returns an identifier for the device: the system Android ID when usable, otherwise a random UUID
 * kept in private shared preferences. A usable system id is also copied to the same preference
 * key.
 */
package com.dormerex.NewTuner.core

import android.content.Context
import android.provider.Settings
import java.util.UUID

object DeviceId {
    private const val PREFS_NAME = "auth"
    private const val KEY_DEVICE_ID = "device_id"

    fun get(context: Context): String {
        // A failed lookup becomes null, which the validity check then rejects.
        val ssaid = runCatching {
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
        }.getOrNull()
        if (isValidSsaid(ssaid)) {
            cacheLocallyIfNeeded(context, ssaid!!)
            return ssaid
        }

        // Fall back to a locally stored random id when the system id is unusable
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // Any stored non-blank id, including a cached system id, is reused so repeated calls
        // agree.
        prefs.getString(KEY_DEVICE_ID, null)?.takeIf { it.isNotBlank() }?.let { return it }
        val fallback = UUID.randomUUID().toString()
        // apply() saves asynchronously, so the new id is returned without waiting for the write.
        prefs.edit().putString(KEY_DEVICE_ID, fallback).apply()
        return fallback
    }

    // Rejects blank ids and a known placeholder value
    private fun isValidSsaid(value: String?): Boolean {
        return !value.isNullOrBlank() && value != "9774d56d682e549c"
    }

    private fun cacheLocallyIfNeeded(context: Context, id: String) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        if (prefs.getString(KEY_DEVICE_ID, null) != id) {
            prefs.edit().putString(KEY_DEVICE_ID, id).apply()
        }
    }
}
