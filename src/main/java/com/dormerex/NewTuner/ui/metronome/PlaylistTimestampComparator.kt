package com.dormerex.NewTuner.ui.metronome

// Newest playlist first, by the timestamp embedded in the file name.
private class PlaylistTimestampComparator : Comparator<PlaylistItem> {
    override fun compare(o1: PlaylistItem, o2: PlaylistItem): Int {
        // Arguments are swapped on purpose, which makes the order descending.
        val t1 = extractPlaylistTimestamp(o2.file.name)
        val t2 = extractPlaylistTimestamp(o1.file.name)
        return compareValues(t1, t2)
    }
}
