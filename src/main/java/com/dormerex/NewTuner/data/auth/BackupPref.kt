/*
 * Lists the preferences that take part in backup. Each entry pairs the name written to the backup
 * with its DataStore key and a lambda that reads that key's raw value. Because each key is
 * star-projected and getter returns Any?, any code using getter must check the value's type
 * itself. The label, not the enum constant name, is the name that appears in the backup.
 */
package com.dormerex.NewTuner.data.auth

import androidx.datastore.preferences.core.Preferences
import com.dormerex.NewTuner.data.PrefKeys

// ----- 偏好导入/导出 -----
enum class BackupPref(
        val label: String,                       // 备份中的键名
        val key: Preferences.Key<*>,             // DataStore 真实键
        val getter: (Preferences) -> Any?        // 从 Preferences 取原始值
) {
    /**
     * For each entry, the getter must read the same PrefKeys key as the second argument. It
     * returns null when that preference has never been set.
     */
    ACCENT_COLOR_HEX   ("accent_color_hex",   PrefKeys.ACCENT_COLOR_HEX,   { it[PrefKeys.ACCENT_COLOR_HEX] }),
    ACCENT_THEME_NAME  ("accent_theme_name",  PrefKeys.ACCENT_THEME_NAME,  { it[PrefKeys.ACCENT_THEME_NAME] }),

    TUNER_TOP_STYLE    ("tuner_top_style",    PrefKeys.TUNER_TOP_STYLE,    { it[PrefKeys.TUNER_TOP_STYLE] }),
    TUNER_MID_STYLE    ("tuner_mid_style",    PrefKeys.TUNER_MID_STYLE,    { it[PrefKeys.TUNER_MID_STYLE] }),

    /**
     * The label can differ from the constant name: NOTATION is written to the backup as
     * "notation_mode".
     */
    NOTATION           ("notation_mode",      PrefKeys.NOTATION,           { it[PrefKeys.NOTATION] }),
    DAMPING_MODE       ("damping_mode",       PrefKeys.DAMPING_MODE,       { it[PrefKeys.DAMPING_MODE] }),
    A4_HZ              ("a4_hz",              PrefKeys.A4_HZ,              { it[PrefKeys.A4_HZ] }),

    TRANSPOSE_LABEL    ("transpose_label",    PrefKeys.TRANSPOSE_LABEL,    { it[PrefKeys.TRANSPOSE_LABEL] }),
    TRANSPOSE_SEMITONES("transpose_semitones",PrefKeys.TRANSPOSE_SEMITONES,{ it[PrefKeys.TRANSPOSE_SEMITONES] }),

    /**
     * TEMPERAMENT is written as "temperament_type". It sits next to TEMPERAMENT_NAME and
     * TEMPERAMENT_PRESET, which are separate keys that get separate backup names.
     */
    TEMPERAMENT        ("temperament_type",   PrefKeys.TEMPERAMENT,        { it[PrefKeys.TEMPERAMENT] }),
    TEMPERAMENT_NAME   ("temperament_name",   PrefKeys.TEMPERAMENT_NAME,   { it[PrefKeys.TEMPERAMENT_NAME] }),
    TEMPERAMENT_PRESET ("temperament_preset", PrefKeys.TEMPERAMENT_PRESET, { it[PrefKeys.TEMPERAMENT_PRESET] }),

    CENTS_OFFSETS      ("cents_offsets",      PrefKeys.CENTS_OFFSETS,      { it[PrefKeys.CENTS_OFFSETS] }),
    TUNER_HIGH_PRECISION("tuner_high_precision", PrefKeys.TUNER_HIGH_PRECISION, { it[PrefKeys.TUNER_HIGH_PRECISION] }),

    WAVEFORM           ("waveform",           PrefKeys.WAVEFORM,           { it[PrefKeys.WAVEFORM] }),
    REF_PITCH_MODE     ("ref_pitch_mode",     PrefKeys.REF_PITCH_MODE,     { it[PrefKeys.REF_PITCH_MODE] }),

    /**
     * This is written on several lines only because of its length; it has the same three parts as
     * the other entries.
     */
    METRONOME_ACCENT_VIBRATE_ENABLED(
        "metronome_accent_vibrate_enabled",
        PrefKeys.METRONOME_ACCENT_VIBRATE_ENABLED,
        { it[PrefKeys.METRONOME_ACCENT_VIBRATE_ENABLED] }
    ),

    METRONOME_AUTO_ENABLED("metronome_auto_enabled", PrefKeys.METRONOME_AUTO_ENABLED, { it[PrefKeys.METRONOME_AUTO_ENABLED] }),
    METRONOME_BEAT_SUBDIV("metronome_beat_subdiv", PrefKeys.METRONOME_BEAT_SUBDIV, { it[PrefKeys.METRONOME_BEAT_SUBDIV] }),
    /**
     * Because this is the last entry and no members follow it, no semicolon is needed after it.
     */
    METRONOME_SOUND_TYPE("metronome_sound_type", PrefKeys.METRONOME_SOUND_TYPE, { it[PrefKeys.METRONOME_SOUND_TYPE] })
}
