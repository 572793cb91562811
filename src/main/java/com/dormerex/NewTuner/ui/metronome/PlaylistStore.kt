/*
 * Converts playlist entries to and from JSON files. toJson writes the version, creation time, name
 * and a nested config in which every key is present. parsePlaylistFile reads that shape back,
 * fills in defaults for anything absent, and rebuilds the id and file from the file itself.
 */
package com.dormerex.NewTuner.ui.metronome

import java.io.File

import org.json.JSONObject

/**
 * Searches anywhere in the name, so "playlist_42.json" gives 42. No match, or digits too large for
 * a Long, gives 0.
 */
fun extractPlaylistTimestamp(fileName: String): Long {
    val match = Regex("playlist_(\\d+)\\.json").find(fileName) ?: return 0L
    return match.groupValues[1].toLongOrNull() ?: 0L
}

fun PlaylistItem.toJson(): JSONObject {
    val configJson = JSONObject().apply {
        putNullable(PlaylistJsonKeys.METRONOME_BEAT_PATTERN, config.beatPattern)
        putNullable(PlaylistJsonKeys.METRONOME_BPM, config.bpm)
        putNullable(PlaylistJsonKeys.METRONOME_TS_NUM, config.tsNum)
        putNullable(PlaylistJsonKeys.METRONOME_TS_DEN, config.tsDen)
        putNullable(PlaylistJsonKeys.METRONOME_AUTO_ENABLED, config.autoEnabled)
        putNullable(PlaylistJsonKeys.METRONOME_AUTO_MODE, config.autoMode)
        putNullable(PlaylistJsonKeys.METRONOME_AUTO_EVERY_MS, config.autoEveryMs)
        putNullable(PlaylistJsonKeys.METRONOME_AUTO_EVERY_BARS, config.autoEveryBars)
        putNullable(PlaylistJsonKeys.METRONOME_AUTO_STEP_BPM_BARS, config.autoStepBpmBars)
        putNullable(PlaylistJsonKeys.METRONOME_AUTO_STEP_BPM_TIME, config.autoStepBpmTime)
        putNullable(PlaylistJsonKeys.METRONOME_BEAT_SUBDIV, config.beatSubdiv)
    }
    return JSONObject().apply {
        put(PlaylistJsonKeys.VERSION, 1)
        put(PlaylistJsonKeys.CREATED_AT, createdAt)
        put(PlaylistJsonKeys.NAME, name)
        put(PlaylistJsonKeys.CONFIG, configJson)
    }
}

fun parsePlaylistFile(file: File): PlaylistItem? {
    // Any failure, such as an unreadable file or malformed JSON, yields null instead of throwing.
    return runCatching {
        val json = JSONObject(file.readText())
        // A missing createdAt falls back to the number in the file name.
        val createdAt = json.optLong(PlaylistJsonKeys.CREATED_AT, extractPlaylistTimestamp(file.name))
        val name = json.optString(PlaylistJsonKeys.NAME, "\u672a\u547d\u540d")
        // A missing config object becomes an empty one, so every config field reads as null.
        val configJson = json.optJSONObject(PlaylistJsonKeys.CONFIG) ?: JSONObject()
        val config = PlaylistConfig(
            beatPattern = configJson.optNullableString(PlaylistJsonKeys.METRONOME_BEAT_PATTERN),
            bpm = configJson.optNullableInt(PlaylistJsonKeys.METRONOME_BPM),
            tsNum = configJson.optNullableInt(PlaylistJsonKeys.METRONOME_TS_NUM),
            tsDen = configJson.optNullableInt(PlaylistJsonKeys.METRONOME_TS_DEN),
            autoEnabled = configJson.optNullableBool(PlaylistJsonKeys.METRONOME_AUTO_ENABLED),
            autoMode = configJson.optNullableString(PlaylistJsonKeys.METRONOME_AUTO_MODE),
            autoEveryMs = configJson.optNullableLong(PlaylistJsonKeys.METRONOME_AUTO_EVERY_MS),
            autoEveryBars = configJson.optNullableInt(PlaylistJsonKeys.METRONOME_AUTO_EVERY_BARS),
            autoStepBpmBars = configJson.optNullableInt(PlaylistJsonKeys.METRONOME_AUTO_STEP_BPM_BARS),
            autoStepBpmTime = configJson.optNullableInt(PlaylistJsonKeys.METRONOME_AUTO_STEP_BPM_TIME),
            beatSubdiv = configJson.optNullableString(PlaylistJsonKeys.METRONOME_BEAT_SUBDIV)
        )
        // The id is the file name's number as text, so all files whose names don't match get the
        // id "0".
        PlaylistItem(
            id = extractPlaylistTimestamp(file.name).toString(),
            createdAt = createdAt,
            name = name,
            file = file,
            config = config
        )
    }.getOrNull()
}

/**
 * Checking has and isNull first makes an explicit JSON null come back as Kotlin null rather than
 * as a text value.
 */
internal fun JSONObject.optNullableString(key: String): String? {
    return if (!has(key) || isNull(key)) null else optString(key, null)
}

/**
 * A present value that cannot be read as a number comes back as 0, not null.
 */
private fun JSONObject.optNullableInt(key: String): Int? {
    return if (!has(key) || isNull(key)) null else optInt(key)
}

private fun JSONObject.optNullableLong(key: String): Long? {
    return if (!has(key) || isNull(key)) null else optLong(key)
}

private fun JSONObject.optNullableBool(key: String): Boolean? {
    return if (!has(key) || isNull(key)) null else optBoolean(key)
}

/**
 * Writing JSONObject.NULL keeps the key in the output, whereas org.json's put with a null value
 * removes the key.
 */
private fun JSONObject.putNullable(key: String, value: Any?) {
    if (value == null) {
        put(key, JSONObject.NULL)
    } else {
        put(key, value)
    }
}
