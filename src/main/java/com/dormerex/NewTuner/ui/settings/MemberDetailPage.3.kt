/*
 * Lays out a fixed-height, one-line settings row whose title keeps priority over its value when
 * space is short, with optional tap handling and a trailing chevron.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dormerex.NewTuner.ui.theme.textPrimary
import com.dormerex.NewTuner.ui.theme.textSecondary
import com.dormerex.NewTuner.ui.utils.noRippleClick

// A single settings row: a leading icon slot, a title, a value beside it, an optional chevron,
// and an optional click action.
@Composable
private fun ValueRow(
    leadingIcon: @Composable () -> Unit,
    title: String,
    value: String,
    showChevron: Boolean = false,
    onClick: (() -> Unit)? = null,
    disableRipple: Boolean = false,
) {
    // With a null onClick the row has no click handling, so disableRipple is ignored; otherwise it
    // chooses noRippleClick over the standard clickable.
    val clickModifier =
        if (onClick == null) Modifier
        else if (disableRipple) Modifier.noRippleClick(onClick)
        else Modifier.clickable(onClick = onClick)
    // The click modifier comes before the end padding, so the tappable area covers the full 56dp
    // row, including the 10dp padding.
    Row(
        Modifier
            .height(56.dp)
            .fillMaxWidth()
            .then(clickModifier)
            .padding(end = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A fixed 45dp slot centres icons of any size and keeps titles lined up across rows.
        Box(
            modifier = Modifier.width(45.dp),
            contentAlignment = Alignment.Center
        ) {
            leadingIcon()
        }
        // weight(1f) gives this inner row all width not taken by the icon slot and the chevron.
        Row(
            modifier = Modifier.weight(1f),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The unweighted title is measured before the weighted value, so it gets its width
            // first and is clipped on one line rather than wrapped.
            Text(
                title,
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.bodyLarge,
                color = textPrimary,
                maxLines = 1,
                overflow = TextOverflow.Clip,
            )
            Spacer(Modifier.width(12.dp))
            // The value fills whatever width the title and 12dp spacer leave, aligned to the end
            // and ellipsized.
            Text(
                modifier = Modifier.weight(1f),
                text = value,
                fontSize = 14.sp,
                color = textSecondary,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.End
            )
        }

        // Without the chevron, the value runs up to the 10dp end padding.
        if (showChevron) {
            Spacer(Modifier.width(6.dp))
            Icon(Icons.Filled.ChevronRight, contentDescription = null, tint = textSecondary)
        }
    }
}
