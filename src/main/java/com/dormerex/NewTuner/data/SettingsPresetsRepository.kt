package com.dormerex.NewTuner.data

import android.content.Context
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import java.io.ByteArrayInputStream
import java.io.File
import java.io.OutputStream
import java.security.MessageDigest
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.flow.first
import org.json.JSONObject

/**
 * Log tag, under the 23-character limit older Android versions enforce.
 */
private const val TAG = "PresetsRepo"

/**
 * Settings presets: snapshots of the app_data preferences kept as JSON files in
 * `filesDir/settings_presets/<id>.json`; import/export packages are zips of such files
 * (`presets/`) plus metronome playlists (`playlists/`, written to `filesDir/user_playlist`).
 */
class SettingsPresetsRepository(private val context: Context) {
    private val store = context.applicationContext.appDataStore
    private val dir get() = File(context.filesDir, "settings_presets").apply { mkdirs() }
    private val playlistDir get() = File(context.filesDir, "user_playlist").apply { mkdirs() }

    /** One typed preference value; [NullV] stands for "not set". */
    sealed class PresetValue {
        data class Str(val v: String) : PresetValue()
        data class IntV(val v: Int) : PresetValue()
        data class LongV(val v: Long) : PresetValue()
        data class FloatV(val v: Float) : PresetValue()
        data class BoolV(val v: Boolean) : PresetValue()
        data object NullV : PresetValue()

        /** Writes this value under [name] (NullV removes every key of that name). */
        fun putInto(prefs: MutablePreferences, name: String) {
            when (this) {
                is Str -> prefs[stringPreferencesKey(name)] = v
                is IntV -> prefs[intPreferencesKey(name)] = v
                is LongV -> prefs[longPreferencesKey(name)] = v
                is FloatV -> prefs[floatPreferencesKey(name)] = v
                is BoolV -> prefs[booleanPreferencesKey(name)] = v
                NullV -> prefs.asMap().keys.filter { it.name == name }.forEach { prefs.remove(it) }
            }
        }

        fun raw(): Any? = when (this) {
            is Str -> v; is IntV -> v; is LongV -> v; is FloatV -> v; is BoolV -> v; NullV -> null
        }

        fun matches(cur: Any?): Boolean = raw() == cur

        /** Like [matches], but an unset value equals an empty string and floats compare to 1e-4. */
        fun matchesRelaxed(cur: Any?, key: String): Boolean {
            val a = raw()
            if ((a == null || a == "") && (cur == null || cur == "")) return true
            if (a is Float && cur is Float) return kotlin.math.abs(a - cur) < 1e-4f
            return a == cur
        }

        fun toJson(): JSONObject = JSONObject().put("t", javaClass.simpleName).put("v", raw() ?: JSONObject.NULL)

        companion object {
            fun of(v: Any?): PresetValue = when (v) {
                is String -> Str(v); is Int -> IntV(v); is Long -> LongV(v); is Float -> FloatV(v)
                is Boolean -> BoolV(v); else -> NullV
            }

            fun fromJson(o: JSONObject): PresetValue = when (o.optString("t")) {
                "Str" -> Str(o.getString("v")); "IntV" -> IntV(o.getInt("v")); "LongV" -> LongV(o.getLong("v"))
                "FloatV" -> FloatV(o.getDouble("v").toFloat()); "BoolV" -> BoolV(o.getBoolean("v")); else -> NullV
            }
        }
    }

    data class SettingsPreset(val id: String, val name: String, val createdAt: Long, val items: Map<String, PresetValue>)

    /** A preset found in an import package, not yet written. */
    data class ImportEntry(val parsedName: String, val parsedItems: Map<String, PresetValue>, val bytes: ByteArray, val sha256Hex: String)

    data class PlaylistEntry(val fileName: String, val bytes: ByteArray)

    data class ScanResult(val presetEntries: List<ImportEntry>, val playlistEntries: List<PlaylistEntry>)

    data class EquivalentHit(val preset: SettingsPreset)

    /** Saving under a name another preset already has. */
    class FileConflictException(val existingId: String) : Exception("preset name exists: $existingId")

    companion object {
        /** Keys never captured in a preset nor compared: account, legal, counters and permission state. */
        val EXCLUDED_KEYS: Set<String> = setOf(
            PrefKeys.LAST_TRUSTED_WALLCLOCK_SEC, PrefKeys.ACCOUNT_USERNAME, PrefKeys.VIP_LEVEL, PrefKeys.VIP_EXPIRES_AT_MS,
            PrefKeys.ACCOUNT_AVATAR_URL, PrefKeys.AVATAR_LOCAL_PATH, PrefKeys.MEMBER_DETAIL_NEEDS_REFRESH,
            PrefKeys.LEGAL_CONFIRMED_VERSION, PrefKeys.LEGAL_SHOULD_SHOW_DIALOG, PrefKeys.LEGAL_REMOTE_VERSION,
            PrefKeys.WELCOME_LAUNCH_COUNT, PrefKeys.MIC_LAST_DECISION, PrefKeys.MIC_LAST_DECISION_AT,
            PrefKeys.MIC_DENY_COOLDOWN_UNTIL, PrefKeys.MIC_PERMANENTLY_DENIED, PrefKeys.MIC_REQUEST_COUNT,
            PrefKeys.MIC_BYPASS_COOLDOWN_ONCE, PrefKeys.TUNER_MIC_PRE_DIALOG_SHOULD_SHOW,
            PrefKeys.TUNER_MIC_PRE_DIALOG_USER_ACCEPTED, PrefKeys.DEBUG_FILE_LOG_ENABLED,
        ).map { it.name }.toSet()

        /** Built-in preset: factory settings. */
        private val SYSTEM_DEFAULT = SettingsPreset(
            "system_default", "默认设置", 0L, mapOf(
                "a4_hz" to PresetValue.IntV(440), "damping_mode" to PresetValue.Str("中"),
                "temperament_type" to PresetValue.Str("十二平均律"), "temperament_name" to PresetValue.Str("十二平均律"),
                "transpose_label" to PresetValue.Str("C"), "transpose_semitones" to PresetValue.IntV(0),
                "notation_mode" to PresetValue.Str("EN"),
            )
        )
    }

    fun presetFile(id: String): File = File(dir, "$id.json")

    fun sha256Hex(bytes: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

    /** Trims and drops characters not allowed in file names; blank becomes "预设". */
    fun sanitizeFileName(raw: String): String =
        raw.trim().replace(Regex("[\\\\/:*?\"<>|\\n\\r\\t]"), "_").take(60).ifBlank { "预设" }

    private fun encode(name: String, createdAt: Long, items: Map<String, PresetValue>): ByteArray =
        JSONObject().put("name", name).put("createdAt", createdAt)
            .put("items", JSONObject().apply { items.forEach { (k, v) -> put(k, v.toJson()) } })
            .toString().toByteArray()

    private fun decode(id: String, bytes: ByteArray): SettingsPreset? = runCatching {
        val o = JSONObject(String(bytes))
        val items = o.getJSONObject("items").let { it0 -> it0.keys().asSequence().associateWith { PresetValue.fromJson(it0.getJSONObject(it)) } }
        SettingsPreset(id, o.getString("name"), o.optLong("createdAt"), items)
    }.getOrNull()

    /** User presets, newest first. */
    fun listPresets(): List<SettingsPreset> =
        (dir.listFiles { f -> f.name.endsWith(".json") } ?: emptyArray())
            .mapNotNull { decode(it.nameWithoutExtension, it.readBytes()) }
            .sortedWith(SettingsPresetCreatedAtComparator<SettingsPreset>())

    fun listSystemPresets(): List<SettingsPreset> = listOf(SYSTEM_DEFAULT)

    fun findExistingPreset(id: String): SettingsPreset? = listPresets().firstOrNull { it.id == id }

    private suspend fun captureCurrent(): Map<String, PresetValue> =
        store.data.first().asMap().filterKeys { it.name !in EXCLUDED_KEYS }
            .entries.associate { (k, v) -> k.name to PresetValue.of(v) }

    private fun write(id: String, name: String, createdAt: Long, items: Map<String, PresetValue>) =
        presetFile(id).writeBytes(encode(name, createdAt, items))

    private fun newId(): String = "p_${System.currentTimeMillis()}_${(1000..9999).random()}"

    /**
     * Saves the current settings as [suggestedName]. A name already used throws
     * [FileConflictException] unless [updateExisting] names the preset to overwrite by [updateTargetId].
     */
    suspend fun saveCurrentConfigAs(suggestedName: String, updateExisting: Boolean, updateTargetId: String?): SettingsPreset {
        val name = sanitizeFileName(suggestedName)
        val items = captureCurrent()
        if (updateExisting && updateTargetId != null) {
            val old = findExistingPreset(updateTargetId)
            val createdAt = old?.createdAt ?: System.currentTimeMillis()
            write(updateTargetId, name, createdAt, items)
            return SettingsPreset(updateTargetId, name, createdAt, items)
        }
        listPresets().firstOrNull { it.name == name }?.let { throw FileConflictException(it.id) }
        val p = SettingsPreset(newId(), name, System.currentTimeMillis(), items)
        write(p.id, p.name, p.createdAt, p.items)
        return p
    }

    /** Saves the current settings under [name], adding " (2)", " (3)" ... when the name is taken. */
    suspend fun createAndCaptureNewPreset(name: String): SettingsPreset {
        val base = sanitizeFileName(name)
        val names = listPresets().map { it.name }.toSet()
        val unique = if (base !in names) base else generateSequence(2) { it + 1 }
            .map { " ($it)" }.map { "${base.take(60 - it.length)}$it" }.first { it !in names }
        return saveCurrentConfigAs(unique, updateExisting = false, updateTargetId = null)
    }

    private fun uniqueName(name: String): String {
        val names = listPresets().map { it.name }.toSet()
        return if (name !in names) name else generateSequence(2) { it + 1 }.map { "$name ($it)" }.first { it !in names }
    }

    fun renamePresetTitle(id: String, newName: String) {
        val p = findExistingPreset(id) ?: error("预设不存在")
        write(id, sanitizeFileName(newName), p.createdAt, p.items)
    }

    fun deletePreset(id: String): Boolean = presetFile(id).delete()

    /** Writes [preset]'s values into the settings store; keys the preset lacks are left as they are. */
    suspend fun applyPreset(preset: SettingsPreset) {
        store.edit { prefs -> preset.items.forEach { (k, v) -> v.putInto(prefs, k) } }
    }

    /** Reads a zip package (presets and playlists folders); entries of another app's package are skipped. */
    fun scanImportPackage(packageName: String, bytes: ByteArray): ScanResult {
        val presets = ArrayList<ImportEntry>(); val playlists = ArrayList<PlaylistEntry>()
        ZipInputStream(ByteArrayInputStream(bytes)).use { zin ->
            while (true) {
                val e = zin.nextEntry ?: break
                val data = zin.readBytes()
                when {
                    e.isDirectory -> Unit
                    e.name == "manifest.json" ->
                        if (runCatching { JSONObject(String(data)).optString("package") }.getOrNull().let { it != null && it != "" && it != packageName }) return ScanResult(emptyList(), emptyList())
                    e.name.startsWith("presets/") -> decode("", data)?.let { presets += ImportEntry(it.name, it.items, data, sha256Hex(data)) }
                    e.name.startsWith("playlists/") -> playlists += PlaylistEntry(e.name.substringAfterLast('/'), data)
                }
            }
        }
        return ScanResult(presets, playlists)
    }

    /** Writes every user preset and playlist into [out] as an import package. */
    fun exportPackage(out: OutputStream) {
        ZipOutputStream(out).use { zout ->
            zout.putNextEntry(ZipEntry("manifest.json")); zout.write(JSONObject().put("package", context.packageName).toString().toByteArray())
            dir.listFiles()?.forEach { f -> zout.putNextEntry(ZipEntry("presets/${f.name}")); zout.write(f.readBytes()) }
            playlistDir.listFiles()?.forEach { f -> zout.putNextEntry(ZipEntry("playlists/${f.name}")); zout.write(f.readBytes()) }
        }
    }

    /** A user preset holding the same values as [incomingItems], or null. */
    fun pickBestEquivalentHit(presets: List<SettingsPreset>, incomingItems: Map<String, PresetValue>): EquivalentHit? =
        presets.firstOrNull { it.items == incomingItems }?.let { EquivalentHit(it) }

    /** Imports [entry] as a new preset; a taken name gets a numbered suffix. */
    fun importAsCopy(entry: ImportEntry): SettingsPreset {
        val p = SettingsPreset(newId(), uniqueName(entry.parsedName), System.currentTimeMillis(), entry.parsedItems)
        write(p.id, p.name, p.createdAt, p.items)
        return p
    }

    /** Overwrites preset [targetId]'s values with [entry]'s, keeping its name and creation time. */
    fun importUpdateExisting(targetId: String, entry: ImportEntry) {
        val old = findExistingPreset(targetId) ?: error("预设不存在")
        write(targetId, old.name, old.createdAt, entry.parsedItems)
    }

    /** Imports entries not already present (same content); returns how many were written. */
    fun importPresetEntries(entries: List<ImportEntry>): Int {
        val hashes = listPresets().map { it.items }.toMutableSet()
        return entries.count { e -> hashes.add(e.parsedItems).also { if (it) importAsCopy(e) } }
    }

    /** Writes playlist files; [replaceAll] first removes the current ones. */
    fun importPlaylistEntries(entries: List<PlaylistEntry>, replaceAll: Boolean, localOnly: Boolean): Boolean = runCatching {
        if (replaceAll) playlistDir.listFiles()?.forEach { it.delete() }
        entries.forEach { File(playlistDir, File(it.fileName).name).writeBytes(it.bytes) }
    }.isSuccess

    /** Id of the user preset equal to the current settings, or null. */
    suspend fun getActivePresetId(): String? {
        val cur = captureCurrent()
        return listPresets().firstOrNull { p -> p.items.all { (k, v) -> v.matchesRelaxed(cur[k]?.raw(), k) } && p.items.isNotEmpty() }?.id
    }

    /** Nothing is cached here: lists are read from files on each call. */
    fun refreshSelectedPreset() = Unit
}
