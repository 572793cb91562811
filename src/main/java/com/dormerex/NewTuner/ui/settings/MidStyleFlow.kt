/*
 * Maps each Preferences snapshot through midStyleOf, so an unset key emits INSTRUMENT_GUIDE.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

val Flow<Preferences>.midStyleFlow: Flow<String>
    get() = map { it.midStyleOf() }
