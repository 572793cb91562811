/*
 * Looks up a playlist item by id in the current playlist snapshot, giving null when none matches.
 */
package com.dormerex.NewTuner.ui.metronome

internal class FindPlaylistItem(private val viewModel: MetronomeViewModel, private val id: String) {
    suspend fun invoke(): PlaylistItem? {
        val st = viewModel.playlistMem.value
        return st.items.firstOrNull { it.id == id }
    }
}
