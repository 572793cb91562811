package com.dormerex.NewTuner.ui.components

/**
 * Private at top level, so only code in this file can use it.
 */
private data class ParsedNote(val name: String, val octave: Int)   // name like "C#", octave like 4
