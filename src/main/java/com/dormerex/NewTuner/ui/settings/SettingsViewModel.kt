/*
 * Keeps the settings screen state as a single SettingsUi snapshot in a StateFlow. It also supplies
 * the option labels that the screen offers. Each setter replaces the snapshot through copy, then
 * saves the value through SettingsRepository inside viewModelScope. The startObserve functions
 * launch the observer routines so that stored values can flow back into the same state. Top-level
 * helpers turn semitone counts into key names and convert colours to and from hex strings, and the
 * accent setters and loaders use them.
 */
package com.dormerex.NewTuner.ui.settings

import android.app.Application
import android.content.Context
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dormerex.NewTuner.core.PreloadedSettings
import com.dormerex.NewTuner.data.SettingsRepository
import com.dormerex.NewTuner.services.NotationKey
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import java.util.Locale

class SettingsViewModel(app: Application) : AndroidViewModel(app) {

    internal val repo = SettingsRepository(app)

    /**
     * Internal so that code elsewhere in the module can emit into it. Every change copies the
     * current snapshot and emits the whole object.
     */
    internal val _ui = MutableStateFlow(SettingsUi())
    val ui: StateFlow<SettingsUi> = _ui.asStateFlow()

    // ===== Options =====
    val appearanceOptions = listOf("浅色模式", "深色模式", "跟随系统")
    val dampingOptions    = listOf("低", "中", "高")
    /**
     * setA4FromLabel strips the " Hz" suffix to get the number, so each entry must keep that exact
     * ending.
     */
    val a4Options = listOf("392 Hz","396 Hz","415 Hz","417 Hz","422 Hz","433 Hz","435 Hz","439 Hz","440 Hz","442 Hz","445 Hz","452 Hz","457 Hz","466 Hz")
    /**
     * Builds 23 entries for -11..11, each written as "key / n". For example, -2 becomes "B♭ / -2",
     * and setTransposeFromLabel reads back the part after the slash.
     */
    val transposeOptions: List<String> = (-11..11).map { st -> "${transposeLabel(st)} / $st" }
    val waveformOptions  = listOf("正弦波","方波","三角波","锯齿波","钢琴","吉他")
    val refToneEngineOptions = listOf("自动","软解")
    val notationOptions  = listOf(
        "English","English (♯)","English (♭)",
        "Fixed Do (♯)","Fixed Do (♭)",
        "French (♯)","French (♭)",
        "Movable Do (Raised)","Movable Do (Lowered)",
        "Northern European (-is)","Northern European (-es)","Northern European","Indian Notation",
    )
    val refPitchModeOptions = listOf("固定音高","参数音高")
    /**
     * Only the first entry is non-numeric, and setUiScaleByLabel treats it as clearing the stored
     * override.
     */
    val uiScaleOptions = listOf("默认", "0.8", "1.0", "1.5", "2.0", "2.5", "3.0")
    // 高级主题预设
    val themePresetNames: List<String> = THEME_PALETTE.map { it.first }

    // 找不到预设名时退回默认的金黄色
    private fun colorByName(name: String): Color =
        THEME_PALETTE.firstOrNull { it.first == name }?.second ?: Color(0xFFFFC300)

    // ================= 导入预加载 / 辅助 =================
    fun applyPreloaded(p: PreloadedSettings) {
        // Only the listed fields change, and the accent comes from the hex string. uiScaleLabel,
        // refPitchModeLabel and the dialog fields keep their current values, and nothing is saved
        // here.
        update {
            it.copy(
                accentColor = parseHexColor(p.accentColorHex),
                themeName = p.themeName,
                appearanceLabel = p.appearanceLabel,
                dampingLabel = p.dampingLabel,
                a4Hz = p.a4Hz,
                transposeSemitones = p.transposeSemitones,
                transposeLabel = p.transposeLabel,
                waveformLabel = p.waveformLabel,
                refToneEngineLabel = p.refToneEngineLabel,
                notationLabel = p.notationLabel,
                temperamentLabel = p.temperamentLabel
            )
        }
    }
    fun onDampingChanged(label: String) = setDamping(label)
    fun openThemeColorDialog() = update { it.copy(showThemeDialog = true) }
    fun closeThemeColorDialog() = update { it.copy(showThemeDialog = false) }
    /**
     * Copies the current scale into pendingUiScale so the dialog starts there. Closing resets it
     * to null, and neither call saves anything.
     */
    fun openUiScaleDialog(currentValue: Float) = update { it.copy(showUiScaleDialog = true, pendingUiScale = currentValue) }
    fun closeUiScaleDialog() = update { it.copy(showUiScaleDialog = false, pendingUiScale = null) }
    fun updatePendingUiScale(newValue: Float) = update { it.copy(pendingUiScale = newValue) }
    // 从存储中读取主题色，刷新内存中的状态
    fun refreshAccentFromStorage() {
        // _ui.value is read only after readAccent returns, so changes made during the read survive
        // apart from the two accent fields.
        viewModelScope.launch {
            val (name, hex) = repo.readAccent()
            _ui.emit(
                _ui.value.copy(
                    accentColor = parseHexColor(hex),
                    themeName = name
                )
            )
        }
    }

    /**
     * Each call launches a fresh coroutine tied to viewModelScope, so calling one twice runs two
     * of the same observer side by side.
     */
    fun startObserveUiScale(appContext: Context) { viewModelScope.launch { observeUiScale(appContext, this@SettingsViewModel) } }
    fun startObserveAppearance(appContext: Context) { viewModelScope.launch { observeAppearance(appContext, this@SettingsViewModel) } }
    fun startObserveAccent(appContext: Context) { viewModelScope.launch { observeAccent(appContext, this@SettingsViewModel) } }
    fun startObserveTemperament(appContext: Context) { viewModelScope.launch { observeTemperament(appContext, this@SettingsViewModel) } }
    fun startObserveNotation(appContext: Context) { viewModelScope.launch { NotationObserver(appContext, this@SettingsViewModel)() } }
    fun startObserveDamping(appContext: Context) { viewModelScope.launch { DampingObserver(appContext, this@SettingsViewModel)() } }
    fun startObserveA4(appContext: Context) { viewModelScope.launch { observeA4(appContext) } }
    fun startObserveTranspose(appContext: Context) { viewModelScope.launch { observeTranspose(appContext, this@SettingsViewModel) } }
    fun startObserveWaveform(appContext: Context) { viewModelScope.launch { observeWaveform(appContext, this@SettingsViewModel) } }
    fun startObserveRefToneEngine(appContext: Context) { viewModelScope.launch { observeRefToneEngine(appContext, this@SettingsViewModel) } }
    fun startObserveRefPitchMode(appContext: Context) { viewModelScope.launch { RefPitchModeObserver(appContext, this@SettingsViewModel)() } }

    /**
     * The when has no else branch, so every NotationKey needs a branch here. The returned titles
     * match entries of notationOptions.
     */
    internal fun notationTitleOf(k: NotationKey): String = when (k) {
        NotationKey.EN               -> "English"
        NotationKey.EN_SHARP         -> "English (♯)"
        NotationKey.EN_FLAT          -> "English (♭)"
        NotationKey.SOLF_SHARP       -> "Fixed Do (♯)"
        NotationKey.SOLF_FLAT        -> "Fixed Do (♭)"
        NotationKey.FR_SHARP         -> "French (♯)"
        NotationKey.FR_FLAT          -> "French (♭)"
        NotationKey.MOVABLE_DO_RAISED   -> "Movable Do (Raised)"
        NotationKey.MOVABLE_DO_LOWERED  -> "Movable Do (Lowered)"
        NotationKey.NE_SHARP         -> "Northern European (-is)"
        NotationKey.NE_FLAT          -> "Northern European (-es)"
        NotationKey.NE_MIXED         -> "Northern European"
        NotationKey.INDIAN           -> "Indian Notation"
    }
    /**
     * Locale.US keeps a dot as the decimal separator on any device. For example, 2f gives "2.0",
     * which matches an entry in uiScaleOptions.
     */
    internal fun formatScale1(v: Float): String = String.format(Locale.US, "%.1f", v)
    fun setUiScaleOverride(scale: Float) = viewModelScope.launch {
        _ui.emit(_ui.value.copy(uiScaleLabel = formatScale1(scale)))
        repo.saveUiScaleOverride(scale)
    }
    /**
     * Resets the label to the same non-numeric first entry of uiScaleOptions.
     */
    fun clearUiScaleOverride() = viewModelScope.launch {
        _ui.emit(_ui.value.copy(uiScaleLabel = "默认"))
        repo.clearUiScaleOverride()
    }
    fun pickThemeCustom(hex: String) = viewModelScope.launch { pickThemeCustomSave(hex) }
    /**
     * An unknown name still becomes themeName, but the colour falls back to 0xFFFFC300. The saved
     * hex comes from toHex, for example "#FFFFC300".
     */
    fun pickThemePreset(name: String) = viewModelScope.launch {
        val color = colorByName(name)
        _ui.emit(_ui.value.copy(accentColor = color, themeName = name))
        repo.saveAccent(name, color.toHex())
    }
    /**
     * The transform runs on the value that is current when the launched coroutine runs, not when
     * update is called.
     */
    private fun update(transform: (SettingsUi) -> SettingsUi) { viewModelScope.launch { _ui.emit(transform(_ui.value)) } }
    // 先更新界面状态，再持久化
    private inline fun updateAndSave(
        crossinline transform: (SettingsUi) -> SettingsUi,
        crossinline save: suspend () -> Unit
    ) { viewModelScope.launch { _ui.emit(transform(_ui.value)); save() } }
    fun setAppearance(label: String) { updateAndSave({ it.copy(appearanceLabel = label) }) { repo.saveAppearance(label) } }
    fun setDamping(label: String) { updateAndSave({ it.copy(dampingLabel = label) }) { repo.saveDamping(label) } }
    /**
     * A label without a number, such as "Auto", returns early without changing anything. "442 Hz"
     * sets and saves 442.
     */
    fun setA4FromLabel(label: String) { val v = label.removeSuffix(" Hz").toIntOrNull() ?: return; updateAndSave({ it.copy(a4Hz = v) }) { repo.saveA4(v) } }
    /**
     * "B♭ / -2" splits into "B♭" and "-2", giving v = -2, and the key name is then rebuilt from v.
     * A missing or non-numeric part gives 0, which means "C".
     */
    fun setTransposeFromLabel(label: String) { val v = label.split("/").map { it.trim() }.getOrNull(1)?.toIntOrNull() ?: 0; val lbl = transposeLabel(v); updateAndSave({ it.copy(transposeSemitones = v, transposeLabel = lbl) }) { repo.saveTranspose(lbl, v) } }
    fun setWaveform(label: String) { updateAndSave({ it.copy(waveformLabel = label) }) { repo.saveWaveform(label) } }
    fun setRefToneEngine(label: String) { updateAndSave({ it.copy(refToneEngineLabel = label) }) { repo.saveRefToneEngine(label) } }
    fun setRefPitchMode(label: String) { updateAndSave({ it.copy(refPitchModeLabel = label) }) { repo.saveRefPitchMode(label) } }
    fun setNotationByLabel(label: String) { updateAndSave({ it.copy(notationLabel = label) }) { repo.saveNotationMode(label) } }
    fun setTemperament(label: String) { updateAndSave({ it.copy(temperamentLabel = label) }) { repo.saveTemperament(label) } }
    fun setUiScaleByLabel(label: String) {
        updateAndSave({ it.copy(uiScaleLabel = label) }) {
            // "默认" 等非数字标签清除覆盖值
            val scale = label.toFloatOrNull()
            // For example, "1.5" saves an override of 1.5f, while "默认" yields null and removes the
            // override.
            if (scale == null) repo.clearUiScaleOverride() else repo.saveUiScaleOverride(scale)
        }
    }

    companion object {
        @Volatile
        var shared: SettingsViewModel? = null
    }
}

/**
 * Index i is the key name i semitones above C, so the list must keep exactly 12 entries.
 */
private val TRANSPOSE_LABELS =
    listOf(
        "C",
        "C♯",
        "D",
        "E♭",
        "E",
        "F",
        "F♯",
        "G",
        "A♭",
        "A",
        "B♭",
        "B",
    )

/**
 * Trims the input and then accepts Chinese and English spellings. Anything else, including an
 * empty string, maps to follow-system.
 */
internal fun normalizeAppearanceLabel(raw: String): String =
    when (raw.trim()) {
        "浅色", "Light", "浅色模式", "Light Mode" -> "浅色模式"
        "深色", "Dark", "深色模式", "Dark Mode" -> "深色模式"
        else -> "跟随系统"
    }

internal fun transposeLabel(n: Int): String {
    // 取模后再加 12，保证负的移调值也落在 0..11
    val i = ((n % 12) + 12) % 12
    // For example, n = -13 gives -1, then 11, which is "B". n = 14 gives 2, which is "D".
    return TRANSPOSE_LABELS[i]
}

/**
 * The names become themePresetNames in this order. The first colour is the same value that
 * colorByName and parseHexColor use as their fallback.
 */
val THEME_PALETTE: List<Pair<String, androidx.compose.ui.graphics.Color>> = listOf(
    "琥珀黄" to androidx.compose.ui.graphics.Color(0xFFFFC300),
    "海滨蓝" to androidx.compose.ui.graphics.Color(0xFF3B82F6),
    "翠竹绿" to androidx.compose.ui.graphics.Color(0xFF10B981),
    "玫瑰红" to androidx.compose.ui.graphics.Color(0xFFEF4444),
    "葡萄紫" to androidx.compose.ui.graphics.Color(0xFF8B5CF6),
    "珊瑚橙" to androidx.compose.ui.graphics.Color(0xFFF97316),
    "薄荷青" to androidx.compose.ui.graphics.Color(0xFF14B8A6),
    "天青蓝" to androidx.compose.ui.graphics.Color(0xFF38BDF8),
    "极光青" to androidx.compose.ui.graphics.Color(0xFF06B6D4),
    "石墨灰" to androidx.compose.ui.graphics.Color(0xFF6B7280),
)

/**
 * Six digits get an opaque FF alpha in front, so "#3B82F6" becomes "FF3B82F6". Eight digits are
 * read as AARRGGBB, and any other length falls back to the amber preset. A string of the right
 * length that holds non-hex characters makes toLong throw NumberFormatException.
 */
internal fun parseHexColor(hex: String): androidx.compose.ui.graphics.Color {
    val s = hex.trim().removePrefix("#")
    val argb = when (s.length) {
        6 -> "FF$s"
        8 -> s
        else -> "FFFFC300"
    }
    // The value is parsed as a Long because "FFFFC300" is larger than Int.MAX_VALUE. toInt then
    // keeps the low 32 bits, which are the ARGB word that Color(Int) expects.
    return androidx.compose.ui.graphics.Color(argb.toLong(16).toInt())
}

/**
 * Each channel is scaled to 0..255 with rounding, so alpha 1.0 gives 255.5, which becomes 255
 * ("FF"). The output always has eight digits, so parseHexColor reads it back through its AARRGGBB
 * branch.
 */
internal fun androidx.compose.ui.graphics.Color.toHex(): String {
    val a = (alpha * 255f + 0.5f).toInt().coerceIn(0, 255)
    val r = (red * 255f + 0.5f).toInt().coerceIn(0, 255)
    val g = (green * 255f + 0.5f).toInt().coerceIn(0, 255)
    val b = (blue * 255f + 0.5f).toInt().coerceIn(0, 255)
    return "#%02X%02X%02X%02X".format(a, r, g, b)
}
