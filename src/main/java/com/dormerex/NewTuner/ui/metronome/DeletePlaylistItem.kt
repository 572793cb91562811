/*
 * Deletes the file of the playlist item with the given id.
 */
package com.dormerex.NewTuner.ui.metronome

internal class DeletePlaylistItem(private val viewModel: MetronomeViewModel, private val id: String) {
    suspend fun invoke(): Boolean {
        val st = viewModel.playlistMem.value
        // An unknown id throws IllegalStateException rather than returning false.
        val it = st.items.firstOrNull { x -> x.id == id } ?: error("playlist not found: $id")
        return if (it.file.exists()) it.file.delete() else false
    }
}
