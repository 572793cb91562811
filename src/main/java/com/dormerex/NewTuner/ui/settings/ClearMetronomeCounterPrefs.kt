package com.dormerex.NewTuner.ui.settings

import androidx.datastore.preferences.core.MutablePreferences
import com.dormerex.NewTuner.data.PrefKeys

/**
 * 定义 DataStore `edit` 函数所需的 `clearMetronomeCounterPrefs` suspend 函数，
 * 用于批量清空节拍器计数器： 1. 小节数归零（METRONOME_COUNT_BARS -> 0）
 * 2. 累计节拍时间清零（METRONOME_COUNT_TIME_MS -> 0）
 */
fun clearMetronomeCounterPrefs(): suspend (MutablePreferences) -> Unit = { prefs ->
    prefs[PrefKeys.METRONOME_COUNT_BARS] = 0
    prefs[PrefKeys.METRONOME_COUNT_TIME_MS] = 0L
}
