package com.dormerex.NewTuner.ui.settings

import androidx.datastore.preferences.core.Preferences
import com.dormerex.NewTuner.data.PrefKeys
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * 头像本地路径；未设置时为 null。
 */
internal fun avatarLocalPathFlow(prefs: Flow<Preferences>): Flow<String?> =
    prefs.map { it[PrefKeys.AVATAR_LOCAL_PATH] }
