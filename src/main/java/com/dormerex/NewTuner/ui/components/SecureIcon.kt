package com.dormerex.NewTuner.ui.components

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import com.dormerex.NewTuner.R

/** Shield mark for security fields; Color.Unspecified keeps the art's own colour. */
@Composable
fun SecureIcon(modifier: Modifier = Modifier, tint: Color = Color.Unspecified) =
    Icon(painterResource(R.drawable.ic_secure), contentDescription = null, modifier = modifier, tint = tint)
