package com.dormerex.NewTuner.ui.about

/**
 * One FAQ entry for FaqPage. One q can have several a strings.
 */
internal data class QAItem(
  val q: String,
  val a: List<String>,
)
