/*
 * Holds one saved playlist entry: identifier, timestamp, display name, file and config.
 */
package com.dormerex.NewTuner.ui.metronome

import java.io.File

data class PlaylistItem(
    val id: String,
    val createdAt: Long,
    val name: String,
    val file: File,
    val config: PlaylistConfig
)
