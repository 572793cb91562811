package com.dormerex.NewTuner.data.auth

import java.io.File
import org.json.JSONObject

/** True when a backup is unreadable or holds no non-blank value (then it must not be restored). */
internal fun isEffectivelyEmptyBackupFile(file: File): Boolean = runCatching {
    val root = JSONObject(file.readText(Charsets.UTF_8))
    val fields = root.optJSONObject("datastore") ?: root
    fields.keys().asSequence().none { k ->
        val v = fields.opt(k)
        v != null && v != JSONObject.NULL && !(v is String && v.isBlank())
    }
}.getOrDefault(true)
