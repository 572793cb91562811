package com.dormerex.NewTuner.ui.tuner

/**
 * Private to this file. NONE is the value for neither side.
 */
private enum class NavSide { NONE, LEFT, RIGHT }
