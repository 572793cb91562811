/*
 * Binds one playlist item's id to a select callback as a no-argument action.
 */
package com.dormerex.NewTuner.ui.metronome

internal class PlaylistSelectAction(
    private val onSelect: (String) -> Unit,
    private val item: PlaylistItem
) : () -> Unit {
    override fun invoke() {
        onSelect(item.id)
    }
}
