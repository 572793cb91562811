/*
 * Holds fixed icon composables for a registration page, each drawing one filled Material icon.
 * Every icon passes a null content description, so accessibility services treat it as decoration.
 * Each object property is built once and reused by every caller.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Badge
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Policy
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

public object `ComposableSingletons$RegisterPageKt` {
  /**
   * It has no receiver, unlike row-scoped labels, so it fits any composable slot.
   */
  internal val `lambda$336742470`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.AccountCircle, contentDescription = null)
  }

  internal val `lambda$_1096059985`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Badge, contentDescription = null)
  }

  internal val `lambda$101995386`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Contacts, contentDescription = null)
  }

  internal val `lambda$_873160542`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Verified, contentDescription = null)
  }

  internal val `lambda$614590862`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Policy, contentDescription = null)
  }

  /**
   * This property and the next draw the same Lock icon but are separate instances.
   */
  internal val `lambda$_1969725587`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Lock, contentDescription = null)
  }

  internal val `lambda$_259074740`: @Composable () -> Unit = {
    Icon(imageVector = Icons.Filled.Lock, contentDescription = null)
  }
}
