/*
 * Scans the playlist directory for playlist_*.json files, keeps those that parse, and returns them
 * newest-modified first; an unreadable directory yields an empty list.
 */
package com.dormerex.NewTuner.ui.metronome

/** Collect and sort all saved playlist files. */
internal fun loadPlaylistItems(model: MetronomeViewModel): List<PlaylistItem> {
    return model.playlistDir()
        .listFiles { f -> f.isFile && f.name.startsWith("playlist_") && f.name.endsWith(".json") }
        ?.toList()
        .orEmpty()
        .mapNotNull { file -> parsePlaylistFile(file) }
        .sortedByDescending { it.file.lastModified() }
}
