/*
 * Returns null as the content type for every index, after indexing items.
 */
package com.dormerex.NewTuner.ui.metronome

class PlaylistItemContentTypeFunction(
    private val items: List<PlaylistItem>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Throws for an index that is outside items.
        items[index]
        return null
    }
}
