/*
 * Provides the lazy list key for an index by passing that index and its item to key.
 */
package com.dormerex.NewTuner.ui.metronome

class PlaylistItemKeyFunction(
    private val key: (Int, PlaylistItem) -> Any,
    private val items: List<PlaylistItem>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
