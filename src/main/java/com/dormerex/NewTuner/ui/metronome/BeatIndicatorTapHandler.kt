/*
 * Hit-tests taps on the beat dot row and calls the current dot-click callback with the index of
 * the dot that was tapped. The handler converts the dot size, dot gap and row gap to pixels once,
 * using the captured density. On each tap it rebuilds the dot centres from the current component
 * size, then picks the centre nearest to the touch point. That dot counts as hit only if it lies
 * within a distance threshold. The callback is read from a State when the tap happens, so it is
 * always the latest lambda, even though this handler instance stays the same.
 */
package com.dormerex.NewTuner.ui.metronome

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import kotlin.math.max

/**
 * twoRows and topCount must match how the dots are drawn: topCount dots go on the top row and the
 * rest go on the bottom row.
 */
internal class BeatIndicatorTapHandler(
    private val density: Density,
    private val layout: BeatDotsLayout,
    private val safeAccents: List<MetronomeViewModel.BeatAccent>,
    private val twoRows: Boolean,
    private val topCount: Int,
    private val onDotClickLatest: State<(Int) -> Unit>
) : PointerInputEventHandler {

    /**
     * The pixel sizes are computed once per pointer-input session, while the dot centres are
     * rebuilt on every tap from the current size.
     */
    override suspend fun PointerInputScope.invoke() {
        // The captured density, not the pointer scope's own Density receiver.
        val dotPx = with(this@BeatIndicatorTapHandler.density) { layout.dotSize.toPx() }
        val gapPx = with(this@BeatIndicatorTapHandler.density) { layout.dotGap.toPx() }
        val rowGapPx = with(this@BeatIndicatorTapHandler.density) { layout.rowGap.toPx() }

        detectTapGestures(
            onTap = { off ->
                onTap(size, dotPx, gapPx, rowGapPx, off)
            }
        )
    }

    /**
     * Returns one (index, centreX, centreY) triple per dot, so the dot order here matches the
     * accent order.
     */
    private fun buildCenters(
        accents: List<MetronomeViewModel.BeatAccent>,
        twoRows: Boolean,
        dotPx: Float,
        rowGapPx: Float,
        topCount: Int,
        gapPx: Float,
        wPx: Float,
        hPx: Float
    ): List<Triple<Int, Float, Float>> {

        val out = ArrayList<Triple<Int, Float, Float>>(accents.size)

        // Centres a row of count dots horizontally. A count of zero or less adds nothing, which
        // also covers a topCount larger than the list.
        fun addRow(start: Int, count: Int, cy: Float) {
            if (count <= 0) return
            val rowW = count * dotPx + (count - 1) * gapPx
            // For example, 4 dots of 24px with 8px gaps give a row width of 4*24+3*8=120. In a
            // 200px width, startX is 40 and the centres are at 52, 84, 116 and 148.
            val startX = (wPx - rowW) / 2f
            val step = dotPx + gapPx
            repeat(count) { i ->
                out.add(Triple(start + i, startX + i * step + dotPx / 2f, cy))
            }
        }

        if (!twoRows) {
            addRow(0, accents.size, hPx / 2f)
        } else {
            // The two rows form one block of two dot heights plus rowGap, and that block is
            // centred vertically.
            val blockH = dotPx * 2f + rowGapPx
            val top = (hPx - blockH) / 2f
            val y1 = top + dotPx / 2f
            val y2 = top + dotPx + rowGapPx + dotPx / 2f
            addRow(0, topCount, y1)
            // The bottom row starts numbering at topCount, so indices continue from the top row.
            addRow(topCount, accents.size - topCount, y2)
        }

        return out
    }

    private fun onTap(
        size: IntSize,
        dotPx: Float,
        gapPx: Float,
        rowGapPx: Float,
        off: Offset
    ) {
        val centers = buildCenters(
            accents = safeAccents,
            twoRows = twoRows,
            dotPx = dotPx,
            rowGapPx = rowGapPx,
            topCount = topCount,
            gapPx = gapPx,
            wPx = size.width.toFloat(),
            hPx = size.height.toFloat()
        )

        // If there are no accents, hit stays -1 and no callback is made.
        var hit = -1
        var bestD = Float.MAX_VALUE
        centers.forEach { (idx, cx, cy) ->
            val dx = off.x - cx
            val dy = off.y - cy
            // Squared distance avoids a square root, so the threshold is squared as well before
            // comparing.
            val d = dx * dx + dy * dy
            if (d < bestD) {
                bestD = d
                hit = idx
            }
        }

        // For example, with dotPx 24 and gapPx 8, thr = max(18, 17.6) = 18, so a tap must land
        // within 18px of a centre.
        val thr = max(dotPx * 0.75f, (dotPx + gapPx) * 0.55f)
        if (hit >= 0 && bestD <= thr * thr) onDotClickLatest.value(hit)
    }
}
