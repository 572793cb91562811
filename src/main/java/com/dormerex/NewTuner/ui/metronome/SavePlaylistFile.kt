package com.dormerex.NewTuner.ui.metronome

import java.io.File

/**
 * Saves a playlist to a file.
 *
 * This function creates a JSON file containing the playlist configuration
 * and saves it in the application's playlist directory.
 *
 * @param model the metronome view model containing the playlist data
 * @param createdAt the timestamp when the playlist was created
 * @param trimmed the playlist name after trimming whitespace
 * @return the file where the playlist was saved
 */
internal fun savePlaylistFile(
    model: MetronomeViewModel,
    createdAt: Long,
    trimmed: String
): File {
    val dir = model.playlistDir()
    
    // The name comes only from createdAt, so two saves with the same timestamp overwrite one file.
    val f = File(dir, "playlist_$createdAt.json")
    
    // The config is copied from uiState at save time; later setting changes do not touch this
    // file.
    val p = PlaylistItem(
        createdAt.toString(),
        createdAt,
        trimmed,
        f,
        model.toPlaylistConfigSnapshot(model.uiState.value)   // 关键：快照当前设置
    )
    
    f.writeText(p.toJson().toString(2))
    return f
}
