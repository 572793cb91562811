/*
 * Enumerates three chart drawing styles: line, bars or filled area.
 */
package com.dormerex.NewTuner.ui.components

enum class ChartStyle {
  Line,
  Bars,
  Area,
}
