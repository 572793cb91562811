/*
 * Gives settings rows a click handler by delegating to Compose clickable.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.ui.Modifier

fun Modifier.settingsClickable(onClick: () -> Unit): Modifier = clickable(onClick = onClick)
