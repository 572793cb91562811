/*
 * Splits a note into base name and nullable accidental; visible only in this file.
 */
package com.dormerex.NewTuner.ui.settings

private data class NoteParts(
    val base: String,
    val accidental: String?
)
