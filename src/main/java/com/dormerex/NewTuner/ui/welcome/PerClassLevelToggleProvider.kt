/*
 * Filters log calls by tag: a message passes when its level's pri is at least the pri of the tag's
 * configured level, or of defaultLevel when the tag is not in the map.
 */
package com.dormerex.NewTuner.ui.welcome

import com.dormerex.NewTuner.logging.AppLog

/** 按 tag 分别设定最低日志级别的开关；未列出的 tag 使用 [defaultLevel]。 */
class PerClassLevelToggleProvider(
    private val levels: Map<String, AppLog.Level> = emptyMap(),
    private val defaultLevel: AppLog.Level = AppLog.Level.VERBOSE,
) : AppLog.ToggleProvider {
    override fun enabled(tag: String, level: AppLog.Level): Boolean = level.pri >= (levels[tag] ?: defaultLevel).pri
}
