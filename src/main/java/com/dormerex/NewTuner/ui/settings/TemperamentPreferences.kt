/*
 * Writes a temperament choice into mutable preferences: the mode, the offsets as a JSON string
 * list, the display name and a preset id. The given preset is kept only for the "相对音分" mode, and
 * any other mode records Custom instead.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.datastore.preferences.core.MutablePreferences
import com.dormerex.NewTuner.data.PrefKeys
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * 保存调律选项
 *
 * @param preferences 偏好管理器
 * @param mode 调律类型
 * @param values 调律音分偏移
 * @param displayName 调律名称
 * @param preset 预置（仅在相对音分模式下保存, 否则保存为自定义）
 */
internal suspend fun saveTemperamentPreferences(
    preferences: MutablePreferences,
    mode: String,
    values: List<String>,
    displayName: String,
    preset: TemperamentPreset,
) {
    preferences[PrefKeys.TEMPERAMENT] = mode
    // The length is not checked here; a list that is not 12 long reads back as zeros in
    // parseTemperamentOffsets.
    preferences[PrefKeys.CENTS_OFFSETS] = Json.encodeToString(ListSerializer(String.serializer()), values)
    preferences[PrefKeys.TEMPERAMENT_NAME] = displayName
    preferences[PrefKeys.TEMPERAMENT_PRESET] = (if (mode == "相对音分") preset else TemperamentPreset.Custom).id
}
