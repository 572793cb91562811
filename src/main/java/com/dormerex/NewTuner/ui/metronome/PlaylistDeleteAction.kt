/*
 * Binds one playlist item to a delete callback as a no-argument action.
 */
package com.dormerex.NewTuner.ui.metronome

internal class PlaylistDeleteAction(
    private val onDelete: (PlaylistItem) -> Unit,
    private val item: PlaylistItem
) : () -> Unit {
    override fun invoke() {
        onDelete(item)
    }
}
