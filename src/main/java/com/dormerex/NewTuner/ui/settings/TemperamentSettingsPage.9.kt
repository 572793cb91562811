/*
 * Lays out twelve pitch-class entry cells in a three-row, four-column grid, and draws a note name
 * with its accidental split off and rendered as a separately scaled and shifted glyph. The grid
 * maps each cell index to NOTE_NAMES and to the same slot in the caller's lists, then hands the
 * cell to GridCell. The rendering path splits the string once per distinct input and then applies
 * the horizontal scale and offset to the accidental only.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dormerex.NewTuner.ui.render.baseOpticalNudgePx
import com.dormerex.NewTuner.ui.render.defaultAccidentalScaleX
import com.dormerex.NewTuner.ui.render.stripVariationSelectors

/**
 * Twelve names from C upward using sharps only; the position in this list is the grid cell index.
 */
private val NOTE_NAMES = listOf(
    "C","C♯","D","D♯","E","F","F♯","G","G♯","A","A♯","B"
)

/**
 * labels and checks are read by direct index, so both need at least twelve entries; texts may be
 * shorter, and a missing or blank entry is shown as "0".
 */
@Composable
private fun StaticTwelveGrid(
    enabled: Boolean,
    labels: List<String>,
    checks: List<Boolean>,
    texts: List<String>,
    readOnly: Boolean,
    dimmed: Boolean,
    onValueChange: (Int, String) -> Unit,
    onLastDone: () -> Unit
) {
    Column(
        modifier = Modifier
            .focusGroup(),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        for (row in 0 until 3) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top
            ) {
                for (col in 0 until 4) {
                    // Row-major index, for example row 2, col 3 gives 11, the B cell, which alone
                    // receives onLastDone.
                    val idx = row * 4 + col
                    GridCell(
                        noteName = NOTE_NAMES[idx],
                        enabled = enabled,
                        readOnly = readOnly,
                        label = labels[idx],
                        checked = checks[idx],
                        text = texts.getOrNull(idx).orEmpty().ifBlank { "0" },
                        onValueChange = { txt -> onValueChange(idx, txt) },
                        modifier = Modifier.weight(1f),
                        imeAction = ImeAction.Done,
                        onDone = if (idx == 11) onLastDone else null,
                        dimmed = dimmed
                    )
                }
            }
        }
    }
}
/**
 * Strips variation selectors, then splits at the first sharp, flat or natural, keeping only that
 * one character as the accidental: "F♯" becomes ("F", "♯"), "E" becomes ("E", null), and any text
 * after the accidental is dropped.
 */
private fun splitNotePartsBravura(raw: String): NoteParts {
    val s = stripVariationSelectors(raw)
    val idx = s.indexOfFirst { it == '♯' || it == '♭' || it == '♮' }
    return if (idx >= 0) NoteParts(s.substring(0, idx), s.substring(idx, idx + 1))
    else NoteParts(s, null)
}

/** Render letter and accidental with the given font family, the accidental nudged to the right of the letter. */
@Composable
private fun BravuraNoteTextAccidentalRendered(
    s: String,
    base: TextStyle,
    symbolFamily: FontFamily
) {
    val density = LocalDensity.current
    // Keyed on s, so the split is redone only when the string changes.
    val parts = remember(s) { splitNotePartsBravura(s) }

    // Horizontal offset of the accidental from the letter, in dp.
    val accidentalOffsetX = 2.5.dp // right nudge relative to letter ink
    // Converted to pixels because graphicsLayer translation is given in pixels.
    val shiftXPx = with(density) { accidentalOffsetX.toPx() }

    Row(
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.Top
    ) {
        // Letter - normal vertical flow
        Text(
            text = parts.base,
            style = base.copy(fontFamily = symbolFamily),
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Clip,
            modifier = Modifier.alignByBaseline()
        )

        // Accidental - scaled horizontally and nudged to the right
        parts.accidental?.let { acc ->
            val sx = defaultAccidentalScaleX(acc)
            // The optical nudge is divided by the horizontal scale, with a zero scale treated as
            // 1: a 2 px nudge with sx 0.5 becomes 4 px.
            val optical = baseOpticalNudgePx(acc, density) / if (sx == 0f) 1f else sx
            // graphicsLayer changes only drawing, not layout, so the Row reserves the unscaled
            // width. The origin at the left edge keeps that edge fixed while scaling, and the net
            // shift is shiftXPx minus the adjusted nudge.
            Text(
                text = acc,
                style = base.copy(fontFamily = symbolFamily),
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Clip,
                modifier = Modifier
                    .alignByBaseline()                  // align like a normal fallback glyph
                    .graphicsLayer(      // <-- applies to the accidental only
                        scaleX = sx,
                        scaleY = 1f,
                        translationX = shiftXPx - optical,
                        transformOrigin = TransformOrigin(0f, 0.5f)
                    )
            )
        }
    }
}
