package com.dormerex.NewTuner.ui.metronome

import org.json.JSONObject

/** Rename a stored playlist and persist the updated file content. */
internal fun renamePlaylist(
    model: MetronomeViewModel,
    playlistId: String,
    newName: String,
) {
    // Throws IllegalStateException when the id is not in the in-memory list.
    val item = model.playlistMem.value.items.firstOrNull { it.id == playlistId }
        ?: error("playlist not found: $playlistId")
    val json = JSONObject(item.file.readText())
    json.put("name", newName)
    item.file.writeText(json.toString(2))
}
