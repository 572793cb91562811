/*
 * Maps each Preferences snapshot through topStyleOf, so an absent top-style key emits TITLE.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

val Flow<Preferences>.topStyleFlow: Flow<String>
    get() = map { it.topStyleOf() }
