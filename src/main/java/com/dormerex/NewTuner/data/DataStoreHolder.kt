package com.dormerex.NewTuner.data

import android.content.Context
import android.graphics.Typeface
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Top-level delegate so one DataStore serves the "settings" file per process; a second instance on
 * that file fails.
 */
val Context.appDataStore: DataStore<Preferences> by preferencesDataStore("settings")

/** The getter's JVM name, as callers write it in Kotlin. */
@JvmName("appDataStoreOf")
fun Context.getAppDataStore(): DataStore<Preferences> = appDataStore

@JvmName("appDataStoreFor")
fun getAppDataStore(ctx: Context): DataStore<Preferences> = ctx.appDataStore

/** The account session (tokens, login flags) lives in the same "settings" store. */
fun Context.getAuthDataStore(): DataStore<Preferences> = appDataStore

/**
 * Defaults to null, so readers must handle no typeface being provided.
 */
val LocalBravuraTypeface: ProvidableCompositionLocal<Typeface?> = staticCompositionLocalOf<Typeface?> { null }
