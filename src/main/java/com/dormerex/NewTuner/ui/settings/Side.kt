/*
 * A three-valued side choice: none, left or right.
 */
package com.dormerex.NewTuner.ui.settings

internal enum class Side { NONE, LEFT, RIGHT }
