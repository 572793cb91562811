/*
 * Click handling that draws no press indication: a modifier for any element, and a fixed-size
 * circular box that centers its content; both report the Button role to accessibility.
 */
package com.dormerex.NewTuner.ui.utils

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Clickable without ripple/highlight feedback.
 */
fun Modifier.noRippleClick(onClick: () -> Unit): Modifier = composed {
    // composed gives each element its own remembered source, so the source survives recomposition
    // instead of being recreated.
    val interactionSource = remember { MutableInteractionSource() }
    clickable(
        interactionSource = interactionSource,
        indication = null,
        role = Role.Button,
        onClick = onClick
    )
}

@Composable
fun PlainIconButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    size: Dp = 48.dp,
    content: @Composable BoxScope.() -> Unit
) {
    // Remembered per call site; with indication null, presses are still tracked but nothing is
    // drawn.
    val interaction = remember { MutableInteractionSource() }
    // The caller's modifier comes first, then the fixed size and circular clip, so any caller
    // padding sits outside the clickable circle.
    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .clickable(
                interactionSource = interaction,
                indication = null,
                role = Role.Button,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center,
        content = content
    )
}
