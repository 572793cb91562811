/*
 * Declares the typed DataStore Preferences keys that the app's stores read and write, grouped by
 * feature: trusted time, account and session, legal, welcome, appearance, tuner settings,
 * spectrum, microphone permission and metronome. Each constant pairs a stored name string with a
 * value type fixed by the factory that built it, so a reader and a writer must use the same
 * constant to meet. Only the name strings are saved, not the Kotlin constant names, and several
 * differ, such as NOTATION being stored as notation_mode.
 */
package com.dormerex.NewTuner.data

import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

/**
 * 偏好键集合。
 */
object PrefKeys {

    // ===== 时间可信 =====
    val LAST_TRUSTED_WALLCLOCK_SEC = longPreferencesKey("last_trusted_wallclock_sec")

    // ===== 账号 / VIP =====
    val ACCOUNT_USERNAME = stringPreferencesKey("account_username")
    /**
     * VIP_EXPIRES_AT_MS below is a Long because Int tops out at 2,147,483,647 ms, about 24.8 days
     * of milliseconds.
     */
    val VIP_LEVEL = intPreferencesKey("vip_level")
    val VIP_EXPIRES_AT_MS = longPreferencesKey("vip_expires_at_ms")
    val ACCOUNT_AVATAR_URL = stringPreferencesKey("account_avatar_url")
    val AVATAR_LOCAL_PATH = stringPreferencesKey("avatar_local_path")
    /**
     * Held as an Int rather than a Boolean, so values already written under this name are Ints and
     * a boolean key of the same name would not match them.
     */
    val MEMBER_DETAIL_NEEDS_REFRESH = intPreferencesKey("member_detail_needs_refresh")

    // ===== 登录会话（TokenStore 读写） =====
    val IS_LOGGED_IN_BOOL = booleanPreferencesKey("is_logged_in")
    /** 启动期已把登录快照中的 VIP 信息写回过一次。 */
    val HAS_KNOWN_VIP = booleanPreferencesKey("has_known_vip")
    /**
     * A separate key from IS_LOGGED_IN_BOOL, so both flags are stored on their own and nothing
     * here keeps them opposite.
     */
    val IS_LOGGED_OUT_BOOL = booleanPreferencesKey("is_logged_out")
    /**
     * From here to ACCT_PHONE_STR the suffix of each constant names the type its factory fixes.
     */
    val ACCT_ACCESS_TOKEN_STR = stringPreferencesKey("acct_access_token")
    val ACCT_REFRESH_TOKEN_STR = stringPreferencesKey("acct_refresh_token")
    val ACCT_USER_ID_LONG = longPreferencesKey("acct_user_id")
    val ACCT_SUB_STR = stringPreferencesKey("acct_sub")
    val ACCT_TOKEN_TYPE_STR = stringPreferencesKey("acct_token_type")
    /**
     * The name carries no unit, unlike the _MS and _SEC keys, so the writer decides how the Long
     * is read.
     */
    val ACCT_EXPIRES_IN_LONG = longPreferencesKey("acct_expires_in")
    val ACCT_EMAIL_STR = stringPreferencesKey("acct_email")
    val ACCT_PHONE_STR = stringPreferencesKey("acct_phone")

    // ===== Legal =====
    val LEGAL_CONFIRMED_VERSION = intPreferencesKey("legal_confirmed_version")
    val LEGAL_SHOULD_SHOW_DIALOG = booleanPreferencesKey("legal_should_show_dialog")
    /**
     * An Int like LEGAL_CONFIRMED_VERSION, so the two versions compare as plain numbers.
     */
    val LEGAL_REMOTE_VERSION = intPreferencesKey("legal_remote_version")

    // ===== Welcome =====
    val WELCOME_LAUNCH_COUNT = intPreferencesKey("welcome_launch_count")
    /**
     * Long because the value is in milliseconds, while WELCOME_LAUNCH_COUNT stays Int.
     */
    val WELCOME_AD_LAST_IMPRESSION_MS = longPreferencesKey("welcome_ad_last_impression_ms")

    // ===== Appearance =====
    val ACCENT_THEME_NAME = stringPreferencesKey("accent_theme_name")
    /**
     * Stored under a different name from ACCENT_HEX below, so the two keys never read each other's
     * value.
     */
    val ACCENT_COLOR_HEX = stringPreferencesKey("accent_color_hex")
    /**
     * Float, so a scale such as 1.15 fits; a double key under this name would be a different type.
     */
    val UI_SCALE_OVERRIDE = floatPreferencesKey("ui_scale_override")
    val APPEARANCE = stringPreferencesKey("appearance")
    /** app_data names of the accent pair (see SettingsRepository.saveAll). */
    val THEME_NAME = stringPreferencesKey("theme_name")
    val ACCENT_HEX = stringPreferencesKey("accent_hex")

    // ===== Settings (generic) =====
    val DAMPING_MODE = stringPreferencesKey("damping_mode")
    /** app_data name of the damping label; the main store uses DAMPING_MODE. */
    val DAMPING = stringPreferencesKey("damping")
    /**
     * Int, so the reference pitch is kept in whole hertz: 440 is stored as is, while 442.5 cannot
     * be held.
     */
    val A4_HZ = intPreferencesKey("a4_hz")
    val TRANSPOSE_LABEL = stringPreferencesKey("transpose_label")
    /**
     * Label and semitone count are stored apart, so nothing here keeps the label text in step with
     * the Int.
     */
    val TRANSPOSE_SEMITONES = intPreferencesKey("transpose_semitones")
    val WAVEFORM = stringPreferencesKey("waveform")
    val REF_TONE_ENGINE = stringPreferencesKey("ref_tone_engine")
    val REF_PITCH_MODE = stringPreferencesKey("ref_pitch_mode")
    /**
     * The stored name is notation_mode; renaming the string would leave values saved earlier under
     * the old name.
     */
    val NOTATION = stringPreferencesKey("notation_mode")
    /**
     * Stored as temperament_type, apart from TEMPERAMENT_NAME and TEMPERAMENT_PRESET, which have
     * names of their own.
     */
    val TEMPERAMENT = stringPreferencesKey("temperament_type")
    val TEMPERAMENT_NAME = stringPreferencesKey("temperament_name")
    val TEMPERAMENT_PRESET = stringPreferencesKey("temperament_preset")
    /**
     * One String holds all offsets, so a list of cents has to be encoded by the writer and parsed
     * by the reader.
     */
    val CENTS_OFFSETS = stringPreferencesKey("cents_offsets")
    val TUNER_HIGH_PRECISION = booleanPreferencesKey("tuner_high_precision")
    val KEEP_SCREEN_ON = booleanPreferencesKey("keep_screen_on")
    val FULLSCREEN_ENABLED = booleanPreferencesKey("fullscreen_enabled")
    val FFT_ENABLED = booleanPreferencesKey("fft_enabled")
    val DEBUG_FILE_LOG_ENABLED = booleanPreferencesKey("debug_file_log_enabled")
    val REF_EQ_ENABLED = booleanPreferencesKey("ref_eq_enabled")
    val TUNER_TOP_STYLE = stringPreferencesKey("tuner_top_style")
    val TUNER_MID_STYLE = stringPreferencesKey("tuner_mid_style")

    // ===== Spectrum / Heatmap =====
    val SPECTRUM_SCALE_MODE = stringPreferencesKey("spectrum_scale_mode")
    /**
     * The SPECTRUM_ and HEATMAP_ keys mirror each other, so the two views keep their own scale
     * mode, FFT size and last floor.
     */
    val SPECTRUM_FFT_N = intPreferencesKey("spectrum_fft_n")
    val SPECTRUM_LABEL_PEAK_DOTS = booleanPreferencesKey("spectrum_label_peak_dots")
    val SPECTRUM_LABEL_FREQ = booleanPreferencesKey("spectrum_label_freq")
    val SPECTRUM_CHART_STYLE = stringPreferencesKey("spectrum_chart_style")
    val SPECTRUM_FLOOR_DB_LAST = floatPreferencesKey("spectrum_floor_db_last")
    val HEATMAP_SCALE_MODE = stringPreferencesKey("heatmap_scale_mode")
    val HEATMAP_FFT_N = intPreferencesKey("heatmap_fft_n")
    val HEATMAP_FLOOR_DB_LAST = floatPreferencesKey("heatmap_floor_db_last")

    // ===== Tuner state =====
    val CURRENT_INSTRUMENT = stringPreferencesKey("tuner_current_instrument")

    // ===== Personalized recommendation =====
    val PERSONALIZED_RECOMMENDATION_ENABLED =
        booleanPreferencesKey("personalized_recommendation_enabled")

    // ===== Tuner mic pre-dialog =====
    val TUNER_MIC_PRE_DIALOG_SHOULD_SHOW =
        booleanPreferencesKey("tuner_mic_pre_dialog_should_show")
    /**
     * Separate from the should-show flag, so whether to show the dialog and whether it was
     * accepted are tracked apart.
     */
    val TUNER_MIC_PRE_DIALOG_USER_ACCEPTED =
        booleanPreferencesKey("tuner_mic_pre_dialog_user_accepted")

    // ===== Mic permission state =====
    val MIC_LAST_DECISION = intPreferencesKey("mic_last_decision")
    /**
     * The _AT and _UNTIL keys carry no unit suffix; both are Long.
     */
    val MIC_LAST_DECISION_AT = longPreferencesKey("mic_last_decision_at")
    val MIC_DENY_COOLDOWN_UNTIL = longPreferencesKey("mic_deny_cooldown_until")
    val MIC_PERMANENTLY_DENIED = booleanPreferencesKey("mic_permanently_denied")
    val MIC_REQUEST_COUNT = intPreferencesKey("mic_request_count")
    val MIC_BYPASS_COOLDOWN_ONCE = booleanPreferencesKey("mic_bypass_cooldown_once")

    // ===== Tuner landscape =====
    val TUNER_LANDSCAPE_ENABLED = booleanPreferencesKey("tuner_landscape_enabled")

    // ===== Metronome =====
    val METRONOME_BEAT_PATTERN = stringPreferencesKey("metronome_beat_pattern")
    val METRONOME_BPM = intPreferencesKey("metronome_bpm")
    /**
     * Numerator and denominator are two Ints under metronome_time_signature_num and _den, so 6/8
     * is saved as 6 and 8.
     */
    val METRONOME_TS_NUM = intPreferencesKey("metronome_time_signature_num")
    val METRONOME_TS_DEN = intPreferencesKey("metronome_time_signature_den")
    val METRONOME_COUNT_BARS = intPreferencesKey("metronome_count_bars")
    /**
     * In milliseconds, while METRONOME_LAST_COUNT_TIME_SEC is in seconds, so moving between them
     * needs a factor of 1000.
     */
    val METRONOME_COUNT_TIME_MS = longPreferencesKey("metronome_count_time_ms")
    val METRONOME_COUNT_MODE = stringPreferencesKey("metronome_count_mode")
    /** Background-playback statistics: active seconds, last session totals, seconds per bar. */
    val METRONOME_ACTIVE_TOTAL_SEC = longPreferencesKey("metronome_active_total_sec")
    val METRONOME_LAST_COUNT_TIME_SEC = longPreferencesKey("metronome_last_count_time_sec")
    val METRONOME_LAST_COUNT_BEATS = intPreferencesKey("metronome_last_count_beats")
    /**
     * The only doublePreferencesKey in this object.
     */
    val METRONOME_LAST_SPB = doublePreferencesKey("metronome_last_spb")
    val METRONOME_AUTO_ENABLED = booleanPreferencesKey("metronome_auto_enabled")
    val METRONOME_AUTO_MODE = stringPreferencesKey("metronome_auto_mode")
    val METRONOME_AUTO_EVERY_MS = longPreferencesKey("metronome_auto_every_ms")
    val METRONOME_AUTO_EVERY_BARS = intPreferencesKey("metronome_auto_every_bars")
    /**
     * By name, the BARS and TIME step sizes pair with METRONOME_AUTO_EVERY_BARS and
     * METRONOME_AUTO_EVERY_MS, each an Int.
     */
    val METRONOME_AUTO_STEP_BPM_BARS = intPreferencesKey("metronome_auto_step_bpm_bars")
    val METRONOME_AUTO_STEP_BPM_TIME = intPreferencesKey("metronome_auto_step_bpm_time")
    val METRONOME_BEAT_SUBDIV = stringPreferencesKey("metronome_beat_subdiv")
    val METRONOME_BG_PLAY_ENABLED = booleanPreferencesKey("metronome_bg_play_enabled")
    val METRONOME_SOUND_TYPE = stringPreferencesKey("metronome_sound_type")
    /**
     * As with every key here, its stored name must stay unchanged for saved values to keep
     * loading.
     */
    val METRONOME_ACCENT_VIBRATE_ENABLED =
        booleanPreferencesKey("metronome_accent_vibrate_enabled")
}
