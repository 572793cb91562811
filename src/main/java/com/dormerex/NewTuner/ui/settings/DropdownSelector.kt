/*
 * Renders a one-line field that opens a menu of choices when tapped. Whether the menu is open is
 * kept inside the composable. Picking an option closes the menu and then reports the pick. The
 * caller owns the selected value, so the shown text changes only when the caller passes a new
 * [value].
 */
package com.dormerex.NewTuner.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dormerex.NewTuner.ui.theme.TextPrimary

/** A field showing [value]; tapping it opens a menu of [options], and a pick calls [onValueChange]. */
@Composable
fun DropdownSelector(
    value: String,
    options: List<String>,
    modifier: Modifier = Modifier,
    backgroundColor: Color = Color.Transparent,
    onValueChange: (String) -> Unit,
) {
    // The open flag uses remember, not rememberSaveable, so an open menu closes after a
    // configuration change.
    var expanded by remember { mutableStateOf(false) }
    Box(modifier) {
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(backgroundColor)
                .clickable { expanded = true }.padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the text whatever width the arrow leaves, so a long value ends in
            // an ellipsis instead of pushing the arrow out of the row.
            Text(value, color = TextPrimary, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            Icon(Icons.Default.ArrowDropDown, contentDescription = null, tint = TextPrimary)
        }
        // The menu is anchored to the enclosing Box. Tapping outside closes it without calling
        // onValueChange.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            // An empty list still opens a menu, but it has no items.
            options.forEach { option ->
                DropdownMenuItem(text = { Text(option) }, onClick = { expanded = false; onValueChange(option) })
            }
        }
    }
}
