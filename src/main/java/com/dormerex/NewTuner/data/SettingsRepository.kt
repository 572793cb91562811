/*
 * Loads and saves the tuner's user settings through two stores: the PreferencesService main store
 * and the app_data DataStore returned by getAppDataStore. preload reads every setting from the
 * main store on the IO dispatcher, substituting a fixed default for each missing key, and returns
 * one PreloadedSettings snapshot. saveAll writes that same snapshot to both stores. Most
 * single-field savers touch only the main store, so app_data keeps whatever saveAll last wrote for
 * those fields. The accent and tuner-style savers write both stores, and the UI scale override
 * lives only in app_data.
 */
package com.dormerex.NewTuner.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import com.dormerex.NewTuner.core.PreloadedSettings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

class SettingsRepository(private val context: Context) {
    /**
     * Fetched once when the repository is built and shared by every read and write below.
     */
    private val prefs = PreferencesService.get(context)

    /**
     * Runs on Dispatchers.IO so the many sequential gets stay off the caller's thread. Each get
     * returns its shown default when the key is absent, so a fresh install gets, for example, A4 =
     * 440 and an FFT size of 4096. The accent hex is normalized to start with '#': a stored value
     * of FFC300 becomes #FFC300, while #00AAFF is left unchanged.
     */
    suspend fun preload(): PreloadedSettings = withContext(Dispatchers.IO) {
        // 强调色先读，缺少 # 前缀时补全
        val accentColorHex = prefs.get(PrefKeys.ACCENT_COLOR_HEX, "#FFC300").let { if (it.startsWith("#")) it else "#$it" }
        // Fields are filled by name, so the order of arguments has no effect. Every key read here
        // has a matching put in saveAll.
        PreloadedSettings(
            themeName = prefs.get(PrefKeys.ACCENT_THEME_NAME, "琥珀黄"),
            accentColorHex = accentColorHex,
            appearanceLabel = prefs.get(PrefKeys.APPEARANCE, "跟随系统"),
            dampingLabel = prefs.get(PrefKeys.DAMPING_MODE, "中"),
            a4Hz = prefs.get(PrefKeys.A4_HZ, 440),
            transposeSemitones = prefs.get(PrefKeys.TRANSPOSE_SEMITONES, 0),
            transposeLabel = prefs.get(PrefKeys.TRANSPOSE_LABEL, "C"),
            waveformLabel = prefs.get(PrefKeys.WAVEFORM, "正弦波"),
            refToneEngineLabel = prefs.get(PrefKeys.REF_TONE_ENGINE, "自动"),
            refPitchMode = prefs.get(PrefKeys.REF_PITCH_MODE, "固定音高"),
            notationLabel = prefs.get(PrefKeys.NOTATION, "English"),
            temperamentLabel = prefs.get(PrefKeys.TEMPERAMENT, "十二平均律"),
            centsOffsets = prefs.get(PrefKeys.CENTS_OFFSETS, ""),
            tunerTopStyleName = prefs.get(PrefKeys.TUNER_TOP_STYLE, "TITLE"),
            tunerMidStyleName = prefs.get(PrefKeys.TUNER_MID_STYLE, "INSTRUMENT_GUIDE"),
            tunerHighPrecision = prefs.get(PrefKeys.TUNER_HIGH_PRECISION, false),
            keepScreenOn = prefs.get(PrefKeys.KEEP_SCREEN_ON, false),
            refEqEnabled = prefs.get(PrefKeys.REF_EQ_ENABLED, true),
            spectrumScaleMode = prefs.get(PrefKeys.SPECTRUM_SCALE_MODE, "LOG"),
            spectrumFftN = prefs.get(PrefKeys.SPECTRUM_FFT_N, 4096),
            spectrumLabelPeakDots = prefs.get(PrefKeys.SPECTRUM_LABEL_PEAK_DOTS, true),
            spectrumLabelFreq = prefs.get(PrefKeys.SPECTRUM_LABEL_FREQ, true),
            spectrumChartStyle = prefs.get(PrefKeys.SPECTRUM_CHART_STYLE, "LINE"),
            heatmapScaleMode = prefs.get(PrefKeys.HEATMAP_SCALE_MODE, "LOG"),
            heatmapFftN = prefs.get(PrefKeys.HEATMAP_FFT_N, 4096),
            spectrumFloorDbLast = prefs.get(PrefKeys.SPECTRUM_FLOOR_DB_LAST, -90f),
            currentInstrument = prefs.get(PrefKeys.CURRENT_INSTRUMENT, ""),
        )
    }

    /**
     * 全部设置同时写入 PreferencesService 主存储与 AppDataStore（app_data）。
     */
    suspend fun saveAll(s: PreloadedSettings) = withContext(Dispatchers.IO) {
        // 主存储
        prefs.put(PrefKeys.ACCENT_THEME_NAME, s.themeName)
        // Main-store writes are separate puts done one after another. If one of them fails
        // partway, the keys already written keep their new values.
        prefs.put(PrefKeys.ACCENT_COLOR_HEX, s.accentColorHex)
        prefs.put(PrefKeys.APPEARANCE, s.appearanceLabel)
        prefs.put(PrefKeys.DAMPING_MODE, s.dampingLabel)
        prefs.put(PrefKeys.A4_HZ, s.a4Hz)
        prefs.put(PrefKeys.TRANSPOSE_SEMITONES, s.transposeSemitones)
        prefs.put(PrefKeys.TRANSPOSE_LABEL, s.transposeLabel)
        prefs.put(PrefKeys.WAVEFORM, s.waveformLabel)
        prefs.put(PrefKeys.REF_TONE_ENGINE, s.refToneEngineLabel)
        prefs.put(PrefKeys.REF_PITCH_MODE, s.refPitchMode)
        prefs.put(PrefKeys.NOTATION, s.notationLabel)
        prefs.put(PrefKeys.TEMPERAMENT, s.temperamentLabel)
        prefs.put(PrefKeys.CENTS_OFFSETS, s.centsOffsets)
        prefs.put(PrefKeys.TUNER_TOP_STYLE, s.tunerTopStyleName)
        prefs.put(PrefKeys.TUNER_MID_STYLE, s.tunerMidStyleName)
        prefs.put(PrefKeys.TUNER_HIGH_PRECISION, s.tunerHighPrecision)
        prefs.put(PrefKeys.KEEP_SCREEN_ON, s.keepScreenOn)
        prefs.put(PrefKeys.REF_EQ_ENABLED, s.refEqEnabled)
        prefs.put(PrefKeys.SPECTRUM_SCALE_MODE, s.spectrumScaleMode)
        prefs.put(PrefKeys.SPECTRUM_FFT_N, s.spectrumFftN)
        prefs.put(PrefKeys.SPECTRUM_LABEL_PEAK_DOTS, s.spectrumLabelPeakDots)
        prefs.put(PrefKeys.SPECTRUM_LABEL_FREQ, s.spectrumLabelFreq)
        prefs.put(PrefKeys.SPECTRUM_CHART_STYLE, s.spectrumChartStyle)
        prefs.put(PrefKeys.HEATMAP_SCALE_MODE, s.heatmapScaleMode)
        prefs.put(PrefKeys.HEATMAP_FFT_N, s.heatmapFftN)
        prefs.put(PrefKeys.SPECTRUM_FLOOR_DB_LAST, s.spectrumFloorDbLast)
        prefs.put(PrefKeys.CURRENT_INSTRUMENT, s.currentInstrument)
        // app_data：在同一个 edit 中合并写入
        getAppDataStore(context).edit { e ->
            e[PrefKeys.THEME_NAME] = s.themeName
            // app_data uses its own key names for some fields: THEME_NAME, ACCENT_HEX and DAMPING,
            // where the main store uses ACCENT_THEME_NAME, ACCENT_COLOR_HEX and DAMPING_MODE.
            // Unlike saveAccent, this method writes the hex exactly as given. A snapshot produced
            // by preload already carries the '#'.
            e[PrefKeys.ACCENT_HEX] = s.accentColorHex
            e[PrefKeys.APPEARANCE] = s.appearanceLabel
            e[PrefKeys.DAMPING] = s.dampingLabel
            e[PrefKeys.A4_HZ] = s.a4Hz
            e[PrefKeys.TRANSPOSE_SEMITONES] = s.transposeSemitones
            e[PrefKeys.TRANSPOSE_LABEL] = s.transposeLabel
            e[PrefKeys.WAVEFORM] = s.waveformLabel
            e[PrefKeys.REF_TONE_ENGINE] = s.refToneEngineLabel
            e[PrefKeys.REF_PITCH_MODE] = s.refPitchMode
            e[PrefKeys.NOTATION] = s.notationLabel
            e[PrefKeys.TEMPERAMENT] = s.temperamentLabel
            e[PrefKeys.CENTS_OFFSETS] = s.centsOffsets
            e[PrefKeys.TUNER_TOP_STYLE] = s.tunerTopStyleName
            e[PrefKeys.TUNER_MID_STYLE] = s.tunerMidStyleName
            e[PrefKeys.TUNER_HIGH_PRECISION] = s.tunerHighPrecision
            e[PrefKeys.KEEP_SCREEN_ON] = s.keepScreenOn
            e[PrefKeys.REF_EQ_ENABLED] = s.refEqEnabled
            e[PrefKeys.SPECTRUM_SCALE_MODE] = s.spectrumScaleMode
            e[PrefKeys.SPECTRUM_FFT_N] = s.spectrumFftN
            e[PrefKeys.SPECTRUM_LABEL_PEAK_DOTS] = s.spectrumLabelPeakDots
            e[PrefKeys.SPECTRUM_LABEL_FREQ] = s.spectrumLabelFreq
            e[PrefKeys.SPECTRUM_CHART_STYLE] = s.spectrumChartStyle
            e[PrefKeys.HEATMAP_SCALE_MODE] = s.heatmapScaleMode
            e[PrefKeys.HEATMAP_FFT_N] = s.heatmapFftN
            e[PrefKeys.SPECTRUM_FLOOR_DB_LAST] = s.spectrumFloorDbLast
            e[PrefKeys.CURRENT_INSTRUMENT] = s.currentInstrument
        }
    }

    // ── 单字段写：只写 PreferencesService 主存储 ──
    suspend fun saveAppearance(label: String) {
        // These single-field savers do not switch to Dispatchers.IO, so they run on the caller's
        // context. They also write only the main store.
        prefs.put(PrefKeys.APPEARANCE, label)
    }

    suspend fun saveDamping(label: String) {
        prefs.put(PrefKeys.DAMPING_MODE, label)
    }

    suspend fun saveWaveform(label: String) {
        prefs.put(PrefKeys.WAVEFORM, label)
    }

    suspend fun saveRefToneEngine(label: String) {
        prefs.put(PrefKeys.REF_TONE_ENGINE, label)
    }

    suspend fun saveRefPitchMode(label: String) {
        prefs.put(PrefKeys.REF_PITCH_MODE, label)
    }

    suspend fun saveA4(hz: Int) {
        prefs.put(PrefKeys.A4_HZ, hz)
    }

    suspend fun saveTranspose(label: String, semis: Int) {
        // The label and the semitone count are stored as two independent keys, and preload reads
        // them back separately. Callers therefore pass both together so that the two values
        // describe the same transposition.
        prefs.put(PrefKeys.TRANSPOSE_LABEL, label)
        prefs.put(PrefKeys.TRANSPOSE_SEMITONES, semis)
    }

    suspend fun saveNotationMode(label: String) {
        prefs.put(PrefKeys.NOTATION, label)
    }

    suspend fun saveTemperament(label: String) {
        prefs.put(PrefKeys.TEMPERAMENT, label)
    }

    /** 同时写主存储与 app_data，强调色两边一致 */
    suspend fun saveAccent(themeName: String, hex: String) = withContext(Dispatchers.IO) {
        prefs.put(PrefKeys.ACCENT_THEME_NAME, themeName)
        // Uses the same '#' rule as preload, so the main store and app_data both receive, for
        // example, #FFC300 when the input is FFC300.
        val normalized = if (hex.startsWith("#")) hex else "#$hex"
        // The theme name is written before the hex. A failure between the two puts leaves the new
        // name stored with the old colour.
        prefs.put(PrefKeys.ACCENT_COLOR_HEX, normalized)
        getAppDataStore(context).edit { e ->
            e[PrefKeys.THEME_NAME] = themeName
            e[PrefKeys.ACCENT_HEX] = normalized
        }
    }

    suspend fun saveTunerTopStyle(name: String) = withContext(Dispatchers.IO) {
        // The main store is written first and app_data second, and each write is its own
        // operation.
        prefs.put(PrefKeys.TUNER_TOP_STYLE, name)
        getAppDataStore(context).edit { e -> e[PrefKeys.TUNER_TOP_STYLE] = name }
    }

    suspend fun saveTunerMidStyle(name: String) = withContext(Dispatchers.IO) {
        // Mirrors saveTunerTopStyle for the middle style key.
        prefs.put(PrefKeys.TUNER_MID_STYLE, name)
        getAppDataStore(context).edit { e -> e[PrefKeys.TUNER_MID_STYLE] = name }
    }

    /** 仅写 PrefKeys.UI_SCALE_OVERRIDE 到 AppDataStore。 */
    suspend fun saveUiScaleOverride(scale: Float) = withContext(Dispatchers.IO) {
        // preload and saveAll never touch this key, so the override survives a saveAll call. It
        // can only be read back through readUiScaleOverride.
        getAppDataStore(context).edit { e -> e[PrefKeys.UI_SCALE_OVERRIDE] = scale }
    }

    /** 清除 PrefKeys.UI_SCALE_OVERRIDE。 */
    suspend fun clearUiScaleOverride() = withContext(Dispatchers.IO) {
        // Removing the key returns it to the unset state, so readUiScaleOverride then yields null.
        getAppDataStore(context).edit { e -> e.remove(PrefKeys.UI_SCALE_OVERRIDE) }
    }

    /** 读 app_data 中的 UI_SCALE_OVERRIDE；未设置或读取出错时返回 null。 */
    suspend fun readUiScaleOverride(): Float? = withContext(Dispatchers.IO) {
        // Takes a single snapshot with first() instead of collecting the flow, so later changes to
        // the store are not observed.
        val preferences = getAppDataStore(context).data.first()
        // A key that is absent yields null. runCatching turns a failed lookup into null as well.
        runCatching { preferences[PrefKeys.UI_SCALE_OVERRIDE] }.getOrNull()
    }

    /** 返回主存储中的 (themeName, hex)。 */
    suspend fun readAccent(): Pair<String, String> = withContext(Dispatchers.IO) {
        // Uses the same defaults as preload. The hex is returned as stored, without the '#'
        // normalization that preload applies.
        val themeName = prefs.get(PrefKeys.ACCENT_THEME_NAME, "琥珀黄")
        val hex = prefs.get(PrefKeys.ACCENT_COLOR_HEX, "#FFC300")
        themeName to hex
    }
}
