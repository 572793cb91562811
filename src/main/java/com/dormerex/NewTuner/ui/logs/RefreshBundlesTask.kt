/*
 * Swaps the whole bundle list held in the given state for the new list.
 */
package com.dormerex.NewTuner.ui.logs

import androidx.compose.runtime.MutableState
import com.dormerex.NewTuner.logging.LogBundle

internal suspend fun refreshBundlesTask(bundles: MutableState<List<LogBundle>>, list: List<LogBundle>) {
    bundles.value = list
}
