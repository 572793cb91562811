/*
 * Sorts files newest first by last-modified time.
 */
package com.dormerex.NewTuner.data.auth

import java.io.File

/** 按文件修改时间降序排列比较器 */
private class BackupsByModifiedDesc : Comparator<File> {
    /**
     * Arguments are swapped, so larger timestamps come first.
     */
    override fun compare(a: File, b: File): Int =
        compareValues(b.lastModified(), a.lastModified())
}
