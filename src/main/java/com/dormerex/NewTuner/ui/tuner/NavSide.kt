package com.dormerex.NewTuner.ui.tuner

/**
 * Side of the screen holding the tab rail. NONE is the value for neither side (bottom bar).
 */
internal enum class NavSide { NONE, LEFT, RIGHT }
