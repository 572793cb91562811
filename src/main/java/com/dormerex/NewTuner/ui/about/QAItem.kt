package com.dormerex.NewTuner.ui.about

/**
 * File-private, so only code in this file can use it. One q can have several a strings.
 */
private data class QAItem(
  val q: String,
  val a: List<String>,
)
