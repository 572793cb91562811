/*
 * Adds one to the rekey counter each time navigation moves away from index 3, then stores the
 * current index for the next comparison.
 */
package com.dormerex.NewTuner.ui.tuner

import androidx.compose.runtime.MutableState

private fun syncRekeyCounter(
    lastNavIndex: MutableState<Int>,
    navIndex: MutableState<Int>,
    rekeyCounter: MutableState<Int>
) {
    val prev = lastNavIndex.value
    val curr = navIndex.value
    if (prev == 3 && curr != 3) rekeyCounter.value = rekeyCounter.value + 1
    lastNavIndex.value = curr
}
