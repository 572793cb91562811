/*
 * Shows a dialog for choosing a time signature with two scrolling wheels, numerators 1 to 13 and
 * denominators 2, 4 or 8, and passes the chosen pair to onConfirm when OK is pressed. The dialog
 * holds the current numerator and denominator. Each WheelIntPicker reports whichever item is
 * nearest the middle of its viewport back through onSelected, and that updates the held value.
 * Scrolling a wheel fires haptic feedback, and its items grow larger and brighter as they near the
 * centre. A DstIn gradient fades the top and bottom rows of each wheel.
 */
package com.dormerex.NewTuner.ui.metronome

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dormerex.NewTuner.ui.theme.AccentColor
import kotlin.math.abs

/**
 * Numerator choices; the coerceIn(1, 13) used for the initial numerator must stay in step with
 * this range.
 */
private val ALL_NUMS = (1..13).toList()
/**
 * Denominator choices; a starting value outside this list is replaced by coerceInDen.
 */
private val ALL_DEN = listOf(2, 4, 8)

@Composable
fun TimeSignaturePickerDialog(
    initialNumerator: Int,
    initialDenominator: Int,
    onDismiss: () -> Unit,
    onConfirm: (numerator: Int, denominator: Int) -> Unit
) {
    // This height is shared by both wheels and the separator, so the "/" row lines up with each
    // wheel's centre row.
    val itemHeight = 44.dp

    // rememberSaveable keeps the picked values across configuration changes; OK sends these
    // values, not the initial arguments.
    var den by rememberSaveable { mutableIntStateOf(coerceInDen(initialDenominator)) }
    var num by rememberSaveable { mutableIntStateOf(initialNumerator.coerceIn(1, 13)) }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = { onConfirm(num, den) }) { Text("OK") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancel") } },
        title = { Text("Time Signature") },
        text = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 8.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Numerator
                WheelIntPicker(
                    values = ALL_NUMS,
                    selected = num,
                    enabled = { true },
                    onSelected = { n, _ -> num = n },
                    modifier = Modifier.width(72.dp),
                    visibleCount = 3,
                    itemHeight = itemHeight
                )

                // Separator "/"
                Box(
                    modifier = Modifier
                        .width(28.dp)
                        .height(itemHeight * 3),
                    contentAlignment = Alignment.Center
                ) {
                    // With three rows, this centre-aligned box puts the slash in the middle row,
                    // level with the selected numbers.
                    Box(modifier = Modifier.height(itemHeight), contentAlignment = Alignment.Center) {
                        Text(
                            "/", color = AccentColor,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }

                // Denominator
                WheelIntPicker(
                    values = ALL_DEN,
                    selected = den,
                    enabled = { true },
                    onSelected = { d, _ -> den = d },
                    modifier = Modifier.width(72.dp),
                    visibleCount = 3,
                    itemHeight = itemHeight
                )
            }

        }
    )
}

/**
 * Any denominator not in ALL_DEN falls back to 4, so for example 16 becomes 4.
 */
private fun coerceInDen(value: Int): Int = if (ALL_DEN.contains(value)) value else 4

/**
 * Ties go to the smaller value: a target of 6 with [4, 8] is 2 away from each, so the result is 4;
 * an empty list gives 3.
 */
private fun closestAllowed(target: Int, allowed: List<Int>): Int =
    allowed.minWithOrNull(compareBy<Int>({ abs(it - target) }, { it })) ?: 3

/**
 * Returns the first value greater than target, or the last value if none is greater; for example 5
 * in [2, 4, 8] gives 8 and 9 gives 8.
 */
private fun nextAllowedAbove(target: Int, allowed: List<Int>): Int =
    allowed.firstOrNull { it > target } ?: allowed.lastOrNull() ?: 3

/**
 * Returns the last value smaller than target, or the first value if none is smaller; for example 5
 * in [2, 4, 8] gives 4 and 1 gives 2.
 */
private fun prevAllowedBelow(target: Int, allowed: List<Int>): Int =
    allowed.lastOrNull { it < target } ?: allowed.firstOrNull() ?: 3

/**
 * onSelected(selectedValue, delta), where delta = +N if scrolled down, -N if scrolled up, etc.
 */
@Composable
private fun WheelIntPicker(
    values: List<Int>,
    selected: Int,
    enabled: (Int) -> Boolean,
    modifier: Modifier = Modifier,
    visibleCount: Int = 3,
    itemHeight: Dp = 44.dp,
    onSelected: (value: Int, delta: Int) -> Unit
) {
    val density = LocalDensity.current
    val haptics = LocalHapticFeedback.current

    // If selected is not in values, the wheel starts at index 0.
    val baseIndex = values.indexOf(selected).coerceAtLeast(0)
    // Because of the top content padding, making baseIndex the first visible item puts it in the
    // centre row on the first frame.
    val listState = rememberLazyListState(initialFirstVisibleItemIndex = baseIndex)
    // Snapping makes a fling come to rest with an item aligned, so the centre row always holds one
    // whole item.
    val flingBehavior = rememberSnapFlingBehavior(listState)

    // Integer division: with visibleCount 3 this is one item height of padding at each end, which
    // lets the first and last items scroll into the centre.
    val contentPadding = itemHeight * (visibleCount / 2)
    val itemPx = with(density) { itemHeight.toPx() }

    // Compute the center index
    // --- Track global viewport center (Y) ---
    val viewportCenter = remember {
        // Recomputed whenever the list layout changes; the value is in pixels, in the same
        // coordinates as item offsets.
        derivedStateOf {
            val li = listState.layoutInfo
            (li.viewportStartOffset + li.viewportEndOffset) / 2
        }
    }

    // Find the item that's closest to the *true* viewport center
    val centerIndex = remember {
        // remember has no keys, so the baseIndex and values this lambda reads are the ones from
        // the first composition.
        derivedStateOf {
            val li = listState.layoutInfo
            // Before the first layout nothing is visible yet, so the starting index is used.
            if (li.visibleItemsInfo.isEmpty()) baseIndex
            else {
                li.visibleItemsInfo
                    .minBy { item ->
                        val itemCenter = item.offset + item.size / 2
                        kotlin.math.abs(itemCenter - viewportCenter.value)
                    }
                    .index
                    .coerceIn(0, values.lastIndex)
            }
        }
    }

    // Sync: external selection changes -> scroll list (with animation)
    LaunchedEffect(selected) {
        // Only changes that come from outside cause a scroll: after the user scrolls, onSelected
        // sets selected to the centred item, idx already equals centerIndex, and nothing animates.
        val idx = values.indexOf(selected)
        if (idx >= 0 && idx != centerIndex.value) {
            listState.animateScrollToItem(idx)
        }
    }

    // React to centered item changes -> compute delta -> haptics + callback
    val previous = remember { mutableIntStateOf(-1) }
    // Runs again each time the centred index changes, so a fast fling can skip indices and report
    // a delta larger than 1.
    LaunchedEffect(centerIndex.value) {
        // An index with no value ends this run without updating previous or calling back.
        val v = values.getOrNull(centerIndex.value) ?: return@LaunchedEffect

        // The first run sets the baseline with delta 0 and no haptics
        val delta = if (previous.intValue == -1) 0 else centerIndex.value - previous.intValue
        // For example, moving from index 2 to index 4 gives delta 2 and one haptic tick; the first
        // run has previous -1, so it only records the baseline.
        if (previous.intValue != -1 && delta != 0) {
            haptics.performHapticFeedback(HapticFeedbackType.TextHandleMove)
        }
        previous.intValue = centerIndex.value
        // The callback also fires on the first run with delta 0, so the caller receives the
        // centred value as soon as the wheel is shown.
        onSelected(v, delta)
    }

    val surface = MaterialTheme.colorScheme.surface
    val onSurface = MaterialTheme.colorScheme.onSurface

    // An offscreen layer is needed so that the DstIn mask below removes only this wheel's own
    // pixels, not the dialog drawn behind it.
    Box(
        modifier = modifier
            .height(itemHeight * visibleCount)
            .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
            .background(Color.Transparent)
            .drawWithContent {
                // Draw list first
                drawContent()

                // Fade target height ~ 1.2x item height, clamped to [0,0.5]
                val fadeFrac = (itemHeight * 1.2f).toPx() / size.height.coerceAtLeast(1f)
                // With 44 dp items and a 132 dp box, fadeFrac is 52.8 / 132 = 0.4, so the top 40%
                // and bottom 40% fade; the clamp keeps the two fades from crossing.
                val fadeEnd = fadeFrac.coerceIn(0f, 0.5f)

                // DstIn keeps the content only where the brush is opaque: black stops leave it
                // fully visible and transparent stops erase it.
                drawRect(
                    // Use explicit stops with fractions
                    brush = Brush.verticalGradient(
                        0f              to Color.Transparent,
                        fadeEnd         to Color.Black,
                        1f - fadeEnd    to Color.Black,
                        1f              to Color.Transparent
                    ),
                    blendMode = BlendMode.DstIn
                )
            },
        contentAlignment = Alignment.TopStart
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            flingBehavior = flingBehavior,
            contentPadding = PaddingValues(vertical = contentPadding)
        ) {
            items(values.size) { idx ->
                val v = values[idx]
                val isEnabled = enabled(v)

                // Distance of this item's center from the viewport center
                val info = listState.layoutInfo.visibleItemsInfo.firstOrNull { it.index == idx }
                val d = if (info != null) {
                    val itemCenter = info.offset + info.size / 2
                    kotlin.math.abs(itemCenter - viewportCenter.value).toFloat()
                } else {
                    // Three item heights is beyond the 1.15-item cutoff below, so an item not yet
                    // laid out gets scale 0.
                    itemPx * visibleCount // far away => minimal scale
                }

                // Smooth: 0..1, bigger near viewport center
                val scale = (1f - (d / (itemPx * 1.15f))).coerceIn(0f, 1f)
                // Scale above 0.85 means d is less than about 0.17 item heights, so at most the
                // one item in the centre row gets the accent style.
                val isCenter = scale > 0.85f
                val fontSizeSp = (16f + 6f * scale).sp
                // Disabled values are dimmed to a quarter of their alpha; both wheels here pass
                // enabled = { true }.
                val alpha = (0.18f + 0.82f * scale) * (if (isEnabled) 1f else 0.25f)

                Box(
                    Modifier
                        .fillMaxWidth()
                        .height(itemHeight),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        text = v.toString(),
                        color = if (isCenter && isEnabled) AccentColor else onSurface.copy(alpha = alpha),
                        fontSize = fontSizeSp,
                        fontWeight = if (isCenter && isEnabled) FontWeight.Bold else FontWeight.Normal,
                        textAlign = TextAlign.Center,
                    )
                }
            }
        }

        // subtle center guideline (thin)
        Box(
            Modifier
                .align(Alignment.Center)
                .fillMaxWidth()
                .height(itemHeight)
                .drawBehind {
                    // The guideline box is the height of one item and centred, so the two lines
                    // frame the selected row; they lie inside the fade band and are masked
                    // slightly.
                    val lineColor = onSurface.copy(alpha = 0.10f)
                    val stroke = 0.7.dp.toPx()
                    drawLine(
                        lineColor,
                        Offset(0f, 0f),
                        Offset(size.width, 0f),
                        strokeWidth = stroke
                    )
                    drawLine(
                        lineColor,
                        Offset(0f, size.height),
                        Offset(size.width, size.height),
                        strokeWidth = stroke
                    )
                }
        )
    }
}
