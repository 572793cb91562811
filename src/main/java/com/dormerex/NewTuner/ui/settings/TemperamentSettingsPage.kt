package com.dormerex.NewTuner.ui.settings

import android.graphics.Typeface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import com.dormerex.NewTuner.data.LocalBravuraTypeface
import com.dormerex.NewTuner.ui.render.obtainBravuraTypeface

private const val BOX_HEIGHT = 40
private const val TAG = "TemperamentPage"

private val TEMPERAMENT_OPTIONS = listOf(
    "十二平均律",
    "固定音分",
    "相对音分",
    "纯律",
    "五度相生律",
    "中庸律",
    "¼逗分中庸律",
    "韦尔克迈斯特 III",
    "基尔伯格 III",
    "瓦洛蒂",
    "扬格 II",
    "巴赫–克尔纳"
)

/**
 * Index 0 is C; sharps only.
 */
private val NOTE_NAMES = listOf("C", "C♯", "D", "D♯", "E", "F", "F♯", "G", "G♯", "A", "A♯", "B")

/**
 * Only the first two options pick their own mode; every preset name, and any unknown string, falls
 * back to relative cents.
 */
private fun uiOptionToMode(option: String): String = when (option) {
    "十二平均律" -> "十二平均律"
    "固定音分" -> "固定音分"
    else -> "相对音分"
}

/**
 * Options without a preset here, including the first three, become Custom, so labels must match
 * the list exactly.
 */
private fun uiOptionToPreset(option: String): TemperamentPreset = when (option) {
    "五度相生律" -> TemperamentPreset.Fifths
    "中庸律" -> TemperamentPreset.Meantone
    "¼逗分中庸律" -> TemperamentPreset.QuarterCommaMeantone
    "纯律" -> TemperamentPreset.Just
    "韦尔克迈斯特 III" -> TemperamentPreset.WerckmeisterIII
    "基尔伯格 III" -> TemperamentPreset.KirnbergerIII
    "瓦洛蒂" -> TemperamentPreset.Valotti
    "扬格 II" -> TemperamentPreset.YoungII
    "巴赫–克尔纳" -> TemperamentPreset.BachKellner
    else -> TemperamentPreset.Custom
}

/**
 * Font family for the Bravura typeface: the one provided through [LocalBravuraTypeface],
 * else one loaded from the context, else the platform default.
 */
@Composable
private fun rememberBravuraFontFamily(): FontFamily {
    val context = LocalContext.current
    val localTypeface = LocalBravuraTypeface.current
    val typeface: Typeface = localTypeface
        ?: remember(context) { obtainBravuraTypeface(context) }
        ?: Typeface.DEFAULT
    // Keyed on the typeface, so the family is rebuilt only when the resolved typeface changes.
    return remember(typeface) { FontFamily(typeface) }
}
