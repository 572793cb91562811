/*
 * Pairs a NotationKey with its display title and pattern string.
 */
package com.dormerex.NewTuner.ui.settings

import com.dormerex.NewTuner.services.NotationKey

data class NotationItem(
    val key: NotationKey,
    val title: String,
    val pattern: String
)
