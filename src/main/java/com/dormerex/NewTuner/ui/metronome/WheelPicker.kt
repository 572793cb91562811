/*
 * A vertical wheel picker for integers, built on a snapping LazyColumn; the row nearest the
 * viewport centre counts as the selection and the top and bottom edges fade out. A change to
 * selectedValue from outside triggers a programmatic scroll to its index. A user scroll changes a
 * derived centre index, which a snapshot flow turns into onSelected calls with haptic feedback.
 * The shared lastNotifiedCenterIndex and the isProgrammaticScroll flag keep these two directions
 * from echoing each other. Each row's font size, weight, colour and alpha come from its distance
 * to the viewport centre.
 */
package com.dormerex.NewTuner.ui.metronome

import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.FlingBehavior
import androidx.compose.foundation.gestures.ScrollScope
import androidx.compose.foundation.gestures.snapping.rememberSnapFlingBehavior
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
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
import com.dormerex.NewTuner.ui.theme.accentColor
import kotlin.math.abs

/**
 * onSelected gets the value at the new centre row and the signed index difference from the last
 * reported row. For example, if the centre moves from index 4 to index 6 between two observed
 * frames, delta is 2.
 */
@Composable
fun WheelIntPicker(
    values: List<Int>,
    selectedValue: Int,
    enabled: Boolean,
    modifier: Modifier = Modifier,
    stateKey: String,  // 用于 remember 的 key
    visibleCount: Int = 3, // 可见行数（奇数）
    itemHeight: Dp = 44.dp, // 每行高度
    format: (Int) -> String = { it.toString() },
    onSelected: (newValue: Int, delta: Int) -> Unit, // delta：+1/-1（或多档）
) {
    val density = LocalDensity.current
    val haptic = LocalHapticFeedback.current

    // 当前选中值的 index（找不到时为 0）
    val selectedIndex = remember(selectedValue, values) {
        val idx = values.indexOf(selectedValue)
        if (idx >= 0) idx else 0
    }

    // LazyListState：选中项对应的滚动位置
    val listState = remember(stateKey) { LazyListState(firstVisibleItemIndex = selectedIndex) }

    // The centreIndex derivation below is remembered once per listState, so it reads this holder
    // to see the latest selectedIndex instead of the value it captured at first composition.
    val selectedIndexState = rememberUpdatedState(selectedIndex)

    val snapFling = rememberSnapFlingBehavior(listState)
    // Wraps the snap fling and scales the release velocity by 1.2, so 1000 px/s becomes 1200 px/s
    // and the wheel travels further before snapping. The snap behaviour's leftover velocity is
    // returned unchanged.
    val wheelFling = remember(snapFling) {
        object : FlingBehavior {
            override suspend fun ScrollScope.performFling(initialVelocity: Float): Float {
                val boosted = initialVelocity * 1.2f
                return with(snapFling) { performFling(boosted) }
            }
        }
    }

    // Integer division gives the number of rows above the centre. With 3 rows of 44dp that is 44dp
    // of padding on each side, so the first and last items can still reach the centre row.
    val paddingVertical = itemHeight * (visibleCount / 2)
    val itemHeightPx = with(density) { itemHeight.toPx() }

    // 当我们“程序性”滚动到当前 selectedValue 时，防止误触发回调
    var isProgrammaticScroll by remember(stateKey) { mutableStateOf(false) }
    var lastNotifiedCenterIndex by remember(stateKey) { mutableIntStateOf(selectedIndex) }

    // 当外部 selectedValue 改变时，滚动到对应位置
    LaunchedEffect(selectedIndex, enabled) {
        if (!enabled) return@LaunchedEffect
        // 手指正在拖动时不强制对齐，避免“抢控制权”造成抖动
        if (listState.isScrollInProgress) return@LaunchedEffect

        // The flag is raised before the jump so that the collector ignores centre changes the jump
        // itself causes. Because the top padding equals the rows above the centre, scrolling to
        // the item at offset 0 places it in the middle row.
        isProgrammaticScroll = true
        // LazyColumn 的 item index 与 values 的 index 一一对应
        listState.scrollToItem(selectedIndex, scrollOffset = 0)
        // The baseline moves to the new index before the flag clears, so the next user move
        // measures its delta from this position.
        lastNotifiedCenterIndex = selectedIndex
        isProgrammaticScroll = false
    }

    // 计算“离中心最近的 item index”
    val viewportCenter by remember(listState) {
        derivedStateOf {
            val li = listState.layoutInfo
            (li.viewportStartOffset + li.viewportEndOffset) / 2
        }
    }

    val centerIndex by remember(listState) {
        derivedStateOf {
            val visible = listState.layoutInfo.visibleItemsInfo
            // 还没测量/还没进入组合时，返回上层传入的 selectedIndex，避免误判
            if (visible.isEmpty()) return@derivedStateOf selectedIndexState.value
            val center = viewportCenter
            // Picks the visible item whose centre lies fewest pixels from the viewport centre. The
            // result is clamped to a valid index in values.
            visible
                .minBy { abs((it.offset + it.size / 2) - center) }
                .index
                .coerceIn(0, values.lastIndex)
        }
    }

    // centerIndex 变化时，通知外部值变化 + 触觉反馈
    LaunchedEffect(enabled) {
        // snapshotFlow emits only when centreIndex actually changes. The effect restarts when
        // enabled changes, so the check inside always sees the current flag.
        snapshotFlow { centerIndex }.collect { idx ->
            if (!enabled) return@collect
            if (isProgrammaticScroll) return@collect

            // With the last reported index 5 and a new centre of 7, delta is 2, and onSelected
            // receives values[7] and 2.
            val delta = idx - lastNotifiedCenterIndex
            if (delta != 0) {
                val newVal = values.getOrNull(idx) ?: return@collect
                haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
                lastNotifiedCenterIndex = idx
                onSelected(newVal, delta)
            }
        }
    }

    val bgColor = Color.Transparent
    val textColor  = MaterialTheme.colorScheme.onSurface

    Box(
        modifier = modifier
            .height(itemHeight * visibleCount)
            .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen)
            .background(bgColor)
            .drawWithContent {
                // 先把原内容画出来
                drawContent()

                // 渐变半径（越大，两端越“实”；越小，渐变越窄）
                val radius = 1.2f          // 可调

                // The fade length is a fraction of the box height: 44dp × 1.2 = 52.8dp over 132dp
                // gives 0.4. The clamp to 0.5 keeps the gradient stops in order, and coerceAtLeast
                // avoids division by zero.
                val edge = (itemHeight * radius).toPx() / size.height.coerceAtLeast(1f)
                val edgeClamped = edge.coerceIn(0f, 0.5f)

                val gradient = Brush.verticalGradient(
                    0.0f to Color.Transparent,
                    edgeClamped to Color.Black,
                    1f - edgeClamped to Color.Black,
                    1.0f to Color.Transparent
                )

                // 用 DstIn 按渐变保留内容：中间不透明，两端淡出
                drawRect(
                    brush = gradient,
                    blendMode = BlendMode.DstIn
                )
            }
    ) {
        LazyColumn(
            state = listState,
            flingBehavior = wheelFling,
            contentPadding = PaddingValues(vertical = paddingVertical),
            userScrollEnabled = enabled,
            modifier = Modifier.fillMaxSize()
        ) {
            items(values.size) { i ->
                val v = values[i]

                // Reading layoutInfo here makes each visible row recompose as the list scrolls,
                // which keeps its styling in step with its position.
                val itemInfo = listState.layoutInfo.visibleItemsInfo.firstOrNull { it.index == i }
                val dist = if (itemInfo != null) {
                    val itemCenter = itemInfo.offset + itemInfo.size / 2
                    abs(itemCenter - viewportCenter).toFloat()
                } else {
                    // 不可见的 item 给一个较大的距离
                    (visibleCount * itemHeightPx)
                }

                // 把距离映射成一个“强度” k：越靠近中心越接近 1
                val k = (1f - (dist / (itemHeightPx * 1.15f))).coerceIn(0f, 1f)

                // 选中更明显：更大的那个，其余更小
                val isCenterStrong = k > 0.85f
                // k equals 1 − dist / (1.15 × row height), clamped to 0..1. With 132px rows, the
                // centred row has k 1 and gets 22sp. A neighbour one row away gets k ≈ 0.13, which
                // gives about 16.8sp and alpha 0.29. A row counts as strong only when it is within
                // about 23px of the centre.
                val fontSize = (16 + (6 * k)).sp   // 普通项 16sp，中心项最大 22sp
                // When the picker is disabled, every row's alpha drops to a quarter.
                val alpha = (0.18f + (0.82f * k)) * (if (enabled) 1f else 0.25f)

                val fontWeight =
                    if (isCenterStrong && enabled) FontWeight.Bold else FontWeight.Normal

                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(itemHeight),
                    contentAlignment = Alignment.Center
                ) {
                    // The strong centre row uses the accent colour at full opacity, while every
                    // other row uses onSurface at the distance-based alpha.
                    Text(
                        text = format(v),
                        color = if (isCenterStrong && enabled)  accentColor else textColor.copy(alpha = alpha),
                        textAlign = TextAlign.Center,
                        fontSize = fontSize,
                        fontWeight = fontWeight
                    )
                }
            }
        }

        // 中间高亮线（选中区域）
        Box(
            modifier = Modifier
                .align(Alignment.Center)
                .fillMaxWidth()
                .height(itemHeight)
                .drawBehind {
                    // Two faint hairlines at the top and bottom of a box one row tall, centred in
                    // the picker, mark the selection slot. This box is declared after the list, so
                    // it draws above it.
                    val lineColor = textColor.copy(alpha = 0.1f)
                    val strokeW = 0.7.dp.toPx()
                    // 上线
                    drawLine(
                        color = lineColor,
                        start = Offset(0f, 0f),
                        end = Offset(size.width, 0f),
                        strokeWidth = strokeW
                    )

                    // 下线
                    drawLine(
                        color = lineColor,
                        start = Offset(0f, size.height),
                        end = Offset(size.width, size.height),
                        strokeWidth = strokeW
                    )
                }
        )
    }
}
