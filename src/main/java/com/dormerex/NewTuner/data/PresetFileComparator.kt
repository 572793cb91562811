/*
 * Compares files by their last-modified timestamps for newest-first sorting.
 */
package com.dormerex.NewTuner.data

import java.io.File

/** Most recently modified files first. */
internal class PresetFileComparator<T> : Comparator<File> {
    /**
     * Equal timestamps return zero, so those files keep no defined order.
     */
    override fun compare(first: File, second: File): Int =
        compareValues(second.lastModified(), first.lastModified())
}
