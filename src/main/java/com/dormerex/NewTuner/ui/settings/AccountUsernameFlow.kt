package com.dormerex.NewTuner.ui.settings

import androidx.datastore.preferences.core.Preferences
import com.dormerex.NewTuner.data.PrefKeys
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** 账户用户名；未设置时为 null */
internal fun accountUsernameFlow(prefs: Flow<Preferences>): Flow<String?> =
    prefs.map { it[PrefKeys.ACCOUNT_USERNAME] }
