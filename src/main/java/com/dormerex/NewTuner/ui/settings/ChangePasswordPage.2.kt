/*
 * Defines three private composable lambdas, each drawing the same filled lock icon. Each has no
 * content description, so accessibility services treat the icon as decorative.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

private val lockIconA: @Composable () -> Unit = { Icon(Icons.Filled.Lock, contentDescription = null) }

private val lockIconB: @Composable () -> Unit = { Icon(Icons.Filled.Lock, contentDescription = null) }

private val lockIconC: @Composable () -> Unit = { Icon(Icons.Filled.Lock, contentDescription = null) }
