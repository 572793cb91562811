/*
 * Renders text with a remembered scale. Each layout that reports width or height overflow
 * multiplies the scale by 0.9, which recomposes with a smaller font. This repeats until the text
 * fits or the scale falls to 0.5 or below.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit

/** Text that shrinks its font in 10 % steps (down to half) until it fits its width in [maxLines]. */
@Composable
fun AutoSizeText(
    text: String,
    style: TextStyle,
    modifier: Modifier = Modifier,
    textAlign: TextAlign? = null,
    maxLines: Int = 1,
) {
    // Keyed on text, so new text starts again at full size. Shrinking stops once the scale is at
    // or below 0.5: 1, 0.9, 0.81 … 0.531, then 0.478.
    var scale by remember(text) { mutableFloatStateOf(1f) }
    val size = style.fontSize
    // With an unspecified font size the style is left unscaled, so overflow lowers the scale
    // without changing the text.
    Text(
        text = text,
        modifier = modifier,
        style = if (size == TextUnit.Unspecified) style else style.copy(fontSize = size * scale),
        textAlign = textAlign,
        maxLines = maxLines,
        softWrap = maxLines > 1,
        onTextLayout = { if ((it.didOverflowWidth || it.didOverflowHeight) && scale > 0.5f) scale *= 0.9f },
    )
}
