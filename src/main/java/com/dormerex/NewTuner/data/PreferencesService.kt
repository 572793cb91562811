package com.dormerex.NewTuner.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

/**
 * Singleton wrapper for DataStore.
 *
 * Created lazily from the application context.
 * Provides suspend and blocking functions for reading/writing preferences.
 */
class PreferencesService private constructor(private val appContext: Context) {

    private val dataStore: DataStore<Preferences> = appContext.appDataStore

    //region ------------------------- Suspend Functions -------------------------

    /**
     * Get a preference value, or [defaultValue] if it is not set.
     */
    suspend fun <T> get(key: Preferences.Key<T>, defaultValue: T): T =
        dataStore.data.first().let { prefs -> prefs[key] ?: defaultValue }

    /**
     * Put a preference value.
     */
    suspend fun <T> put(key: Preferences.Key<T>, value: T) {
        // edit applies this as one atomic read-modify-write and returns only after the change is
        // persisted.
        dataStore.edit { prefs -> prefs[key] = value }
    }

    //endregion

    //region ------------------------- Blocking Functions -----------------------

    /**
     * Synchronously get a String preference.
     */
    fun getString(key: Preferences.Key<String>, defaultValue: String): String =
        runBlocking { get(key, defaultValue) }

    /**
     * Synchronously get an Int preference.
     */
    fun getInt(key: Preferences.Key<Int>, defaultValue: Int): Int =
        runBlocking { get(key, defaultValue) }

    /**
     * Synchronously put a String preference.
     */
    fun put(key: Preferences.Key<String>, value: String) {
        // Explicit type argument selects the suspend overload.
        runBlocking { put<String>(key, value) }
    }

    /**
     * Synchronously put an Int preference.
     */
    fun put(key: Preferences.Key<Int>, value: Int) {
        // Explicit type argument selects the suspend overload.
        runBlocking { put<Int>(key, value) }
    }

    //endregion

    companion object {
        /**
         * Volatile, so a thread that skips the lock sees the instance only once it is fully
         * constructed.
         */
        @Volatile
        private var instance: PreferencesService? = null

        /**
         * Double-checked locking: the unlocked read serves later calls, and the recheck inside the
         * lock stops two racing first callers from building two instances.
         */
        fun get(context: Context): PreferencesService =
            instance ?: synchronized(this) {
                // Stores the application context, so the singleton never holds on to an Activity
                // passed in by a caller.
                instance ?: PreferencesService(context.applicationContext).also { instance = it }
            }
    }
}
