/*
 * Lays out the tuner's spectrum view inside a BoxWithConstraints as a vertical column: an optional
 * four-row control bar, a chart box that takes the leftover height, and an optional footer. The
 * control bar never touches the caller's MutableState objects directly. It reads and writes them
 * through helpers such as chartStyle/setChartStyle, isPeakVisible/setPeakVisible, selectTag and
 * nudgeOffset. The chart box stacks a static overlay under a Canvas. The Canvas's onSizeChanged
 * writes per-bin x positions into the shared arrays freqs, freqLinePoints and vDisplayed, which
 * drawSpectrum then receives on every draw. Those arrays must already hold at least binCount,
 * 4*binCount and 2*binCount floats.
 */
package com.dormerex.NewTuner.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.HelpOutline
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dormerex.NewTuner.ui.theme.AccentColor
import com.dormerex.NewTuner.ui.theme.TextSecondary
import com.dormerex.NewTuner.ui.utils.PlainIconButton
import java.util.Locale

// Content of the spectrum chart: an optional control bar (chart style, peak labels,
// scale, FFT precision, noise floor), the chart area with its static overlay and
// canvas, and an optional footer overlay below it.
@Composable
internal fun BoxWithConstraintsScope.SpectrumChartContent(
  showControlBar: Boolean,
  footer: FooterTextCache?,
  now0: Long,
  chartStyleState: MutableState<ChartStyle>,
  showHelpState: MutableState<Boolean>,
  peakVisibleState: MutableState<Boolean>,
  peakFreqVisibleState: MutableState<Boolean>,
  scaleState: MutableState<SpectrumScale>,
  isLogScale: Boolean,
  tags: List<Int>,
  tagState: MutableState<Int>,
  noiseFloorState: MutableState<Float>,
  noiseFloorDb: Float,
  freqs: FloatArray,
  freqLinePoints: FloatArray,
  vDisplayed: FloatArray,
  markerStart: Long,
  markerLevelDb: Float,
  markerOffsetDb: Float,
  specMax: Float,
  effPxPerHz: Float,
  frozenMag: FloatArray,
  noiseClampedAmpA0: Float,
  inputDmScratch: FloatArray,
  noiseDmAmp: Float,
  dmAmp: FloatArray,
  areaPoly: Float,
  noiseFloorLine: FloatArray,
  secP0: Long,
  ny: Float,
  hsDm: Float,
  dm: Float,
  niPx: Float,
  overlayLevelState: MutableState<Float>,
  binCount: Int,
  markerVersionState: MutableIntState,
  drawStateA: MutableState<*>,
  drawStateB: MutableState<*>,
  drawStateC: MutableState<*>,
  drawStateD: MutableState<*>,
  drawStateE: MutableState<*>,
  drawStateF: MutableState<*>,
  drawStateG: MutableState<*>,
  drawStateH: MutableState<*>,
  footerStateA: MutableState<Float>,
  footerStateB: MutableState<Float>,
) {
  // The Path is created once and survives recompositions, so drawSpectrum receives the same
  // instance on every frame.
  val path = remember { Path() }
  // 底部信息栏高度：可用高度的 15%，限制在 36–56dp
  val footerHeight = (maxHeight * 0.15f).coerceIn(36.dp, 56.dp)

  // The control bar takes its natural height, the footer takes footerHeight and the chart box's
  // weight gives it the rest. For footerHeight, maxHeight 200dp gives 30dp, which is raised to
  // 36dp; 300dp gives 45dp; 400dp gives 60dp, which is capped at 56dp.
  Column(
    modifier = Modifier.fillMaxSize(),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start
  ) {
    // 顶部控制条
    if (showControlBar) {
      // The whole bar leaves composition when showControlBar is false, and the chart then starts
      // at the top edge.
      Column(
        modifier = Modifier
          .fillMaxWidth()
          .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.Start
      ) {
        // 第一行：样式 [折线|条形图|面积] [帮助]
        Row(
          modifier = Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.Start,
          verticalAlignment = Alignment.CenterVertically
        ) {
          BasicText(
            text = "样式：",
            style = TextStyle(color = TextSecondary, fontSize = 12.sp)
          )
          Spacer(Modifier.width(6.dp))
          // Each style option compares the current style against its own value, so exactly one of
          // the three options shows as selected. Clicking writes the new style into
          // chartStyleState.
          ChartStyleOption(
            text = "折线", selected = chartStyle(chartStyleState) == ChartStyle.Line,
            onClick = { setChartStyle(chartStyleState, ChartStyle.Line) }
          )
          BasicText(
            text = " | ",
            style = TextStyle(color = TextSecondary, fontSize = 12.sp)
          )
          ChartStyleOption(
            text = "条形图", selected = chartStyle(chartStyleState) == ChartStyle.Bars,
            onClick = { setChartStyle(chartStyleState, ChartStyle.Bars) }
          )
          BasicText(
            text = " | ",
            style = TextStyle(color = TextSecondary, fontSize = 12.sp)
          )
          ChartStyleOption(
            text = "面积", selected = chartStyle(chartStyleState) == ChartStyle.Area,
            onClick = { setChartStyle(chartStyleState, ChartStyle.Area) }
          )
          // This weighted spacer soaks up the free width, pushing the help button to the right end
          // of the row.
          Spacer(Modifier.weight(1f))
          // The size is given in sp and converted to dp, so the icon follows the user's font scale
          // while the button stays at 18dp.
          val iconSize = with(LocalDensity.current) { 16.sp.toDp() }
          // The button only ever sets the help flag to true; nothing in this layout sets it back.
          PlainIconButton(
            onClick = { setHelpShown(showHelpState, true) },
            modifier = Modifier.padding(horizontal = 6.dp),
            size = 18.dp
          ) {
            Icon(
              imageVector = Icons.Outlined.HelpOutline,
              contentDescription = "帮助", modifier = Modifier.size(iconSize),
              tint = AccentColor
            )
          }
        }

        // 第二行：标签 [峰值点 | 峰值频率] 与刻度 [Log | Line]
        Row(
          modifier = Modifier,
          horizontalArrangement = Arrangement.Start,
          verticalAlignment = Alignment.CenterVertically
        ) {
          BasicText(
            text = "标签：",
            style = TextStyle(color = TextSecondary, fontSize = 12.sp)
          )
          Spacer(Modifier.width(6.dp))
          // 峰值点：仅条形图样式下可用，否则置灰不可点。
          val peakPtEnabled = (chartStyle(chartStyleState) == ChartStyle.Bars)
          // When the style is not Bars, the modifier chain gets no clickable and the color falls
          // back to TextSecondary. A stored peak-visible value of true is therefore kept but shown
          // as off until Bars is chosen again.
          BasicText(
            text = "峰值点",
            modifier = Modifier
              .alpha(if (peakPtEnabled) 1f else 0.4f)
              .then(
                if (peakPtEnabled) Modifier.clickable {
                  // This toggles the flag by reading its current value and writing the negation.
                  setPeakVisible(
                    peakVisibleState,
                    !isPeakVisible(
                      peakVisibleState
                    )
                  )
                } else Modifier
              )
              .padding(horizontal = 2.dp, vertical = 2.dp),
            style = TextStyle(
              color = if (peakPtEnabled && isPeakVisible(peakVisibleState)) AccentColor else TextSecondary,
              fontSize = 12.sp
            )
          )
          BasicText(
            text = " | ",
            style = TextStyle(color = TextSecondary, fontSize = 12.sp)
          )
          // Unlike the peak-point label, this toggle is clickable in every chart style.
          BasicText(
            text = "峰值频率",
            modifier = Modifier
              .clickable {
                setPeakFreqVisible(
                  peakFreqVisibleState,
                  !isPeakFreqVisible(peakFreqVisibleState)
                )
              }
              .padding(horizontal = 2.dp, vertical = 2.dp),
            style = TextStyle(
              color = if (isPeakFreqVisible(peakFreqVisibleState)) AccentColor else TextSecondary,
              fontSize = 12.sp
            )
          )
          Spacer(Modifier.weight(1f))
          // The highlight comes from the isLogScale parameter rather than from scaleState, so it
          // follows whatever value the caller derived for this composition.
          BasicText(
            text = "Log",
            modifier = Modifier
              .clickable { setScale(scaleState, SpectrumScale.Log) }
              .padding(horizontal = 2.dp, vertical = 2.dp),
            style = TextStyle(
              color = if (isLogScale) AccentColor else TextSecondary,
              fontSize = 12.sp
            )
          )
          BasicText(
            text = " | ",
            style = TextStyle(color = TextSecondary, fontSize = 12.sp)
          )
          BasicText(
            text = "Line",
            modifier = Modifier
              .clickable { setScale(scaleState, SpectrumScale.Line) }
              .padding(horizontal = 2.dp, vertical = 2.dp),
            style = TextStyle(
              color = if (!isLogScale) AccentColor else TextSecondary,
              fontSize = 12.sp
            )
          )
        }
        // 第三行：FFT 精度（可横向滚动）
        Row(
          modifier = Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.Start,
          verticalAlignment = Alignment.CenterVertically
        ) {
          BasicText(
            text = "FFT精度：",
            style = TextStyle(color = TextSecondary, fontSize = 12.sp)
          )
          Spacer(Modifier.width(6.dp))
          // The remembered scroll state keeps the FFT tag row at its scroll position across
          // recompositions. The weight(1f) bounds the row to the width left after the label, which
          // horizontalScroll needs.
          val rowSa = rememberScrollState()
          Row(
            modifier = Modifier
              .weight(1f)
              .horizontalScroll(rowSa),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
          ) {
            // Selection is matched by value, not index, so duplicate values in tags would
            // highlight together. An empty list leaves only the label in this row.
            tags.forEachIndexed { idx, t ->
              BasicText(
                text = "$t",
                modifier = Modifier
                  .clickable { selectTag(t, tagState) }
                  .padding(horizontal = 2.dp, vertical = 2.dp),
                style = TextStyle(
                  color = if (selectedTag(
                      tagState
                    ) == t
                  ) AccentColor else TextSecondary, fontSize = 12.sp
                ),
                softWrap = false,
                maxLines = 1
              )
              // Separators go between items only; for tags 256, 512 and 1024 the row reads "256 |
              // 512 | 1024".
              if (idx != tags.lastIndex) {
                BasicText(
                  text = " | ",
                  style = TextStyle(color = TextSecondary, fontSize = 12.sp),
                  softWrap = false,
                  maxLines = 1
                )
              }
            }
          }
        }
        // 第四行：底噪
        Row(
          modifier = Modifier.fillMaxWidth(),
          horizontalArrangement = Arrangement.Start,
          verticalAlignment = Alignment.CenterVertically
        ) {
          BasicText(
            text = "底噪：",
            style = TextStyle(color = TextSecondary, fontSize = 12.sp)
          )
          Spacer(Modifier.width(8.dp))
          // 当前底噪（dBFS）
          BasicText(
            text = String.format(Locale.US, "%.0f dBFS", noiseFloorDbfs(noiseFloorState)),
            style = TextStyle(color = TextSecondary, fontSize = 12.sp)
          )
          // Both gates are taken from the noise floor read during this composition, and they
          // refresh after each nudge recomposes the row.
          Spacer(Modifier.width(8.dp))
          // 两个微调按钮：底噪 <= -90 时 −3dB 置灰不可点，>= 0 时 +3dB 置灰不可点。
          val canLower = noiseFloorDbfs(noiseFloorState) > -90f
          val canRaise = noiseFloorDbfs(noiseFloorState) < 0f

          // -3
          BasicText(
            text = "−3dB",
            modifier = Modifier
              .alpha(if (canLower) 1f else 0.4f)
              .then(
                if (canLower) Modifier.clickable {
                  // The gate checks only the value before the step. At −88 dBFS lowering is still
                  // allowed, and one −3dB step asks for −91.
                  nudgeOffset(
                    noiseFloorState,
                    -3f
                  )
                } else Modifier
              )
              .padding(horizontal = 4.dp, vertical = 2.dp),
            style = TextStyle(color = if (canLower) AccentColor else TextSecondary, fontSize = 12.sp)
          )
          // +3
          BasicText(
            text = "+3dB",
            modifier = Modifier
              .alpha(if (canRaise) 1f else 0.4f)
              .then(
                if (canRaise) Modifier.clickable {
                  // Raising works symmetrically: at −1 dBFS the button is enabled, and one +3dB
                  // step asks for +2.
                  nudgeOffset(
                    noiseFloorState,
                    3f
                  )
                } else Modifier
              )
              .padding(horizontal = 4.dp, vertical = 2.dp),
            style = TextStyle(color = if (canRaise) AccentColor else TextSecondary, fontSize = 12.sp)
          )
        }
      }
    }

    // 图表区：占满剩余高度
    Box(
      modifier = Modifier
        .weight(1f, fill = true)
        .fillMaxWidth(),
      contentAlignment = Alignment.TopStart,
    ) {
      // 静态背景层放在独立的 graphicsLayer 中，与逐帧绘制的频谱层分开。
      SpectrumStaticOverlay(
        Modifier.matchParentSize().graphicsLayer(),
        isLogScale, overlayLevel(overlayLevelState), now0, noiseFloorDb
      )
      // As the later child of the Box, the Canvas paints above the static overlay. onSizeChanged
      // runs when the measured size changes, not on every frame.
      Canvas(
        modifier = Modifier
          .matchParentSize()
          .onSizeChanged { sz ->
            // 按宽度等分，记录每个 bin 中心的 x 坐标
            val wpx = sz.width.toFloat()
            // A zero width leaves the previously stored x positions in place instead of collapsing
            // every bin onto x = 0.
            if (wpx <= 0f) return@onSizeChanged
            // For example, a width of 1000px with binCount 250 gives a step of 4px. If binCount is
            // 0 the loop below does not run.
            val step = wpx / binCount
            for (i in 0 until binCount) {
              // Centering puts bin 0 at x = 2 and bin 249 at x = 998 in that example.
              val x = (i + 0.5f) * step
              freqs[i] = x
              // freqLinePoints holds four floats per bin, and only offsets 0 and 2 are set here.
              // If the four floats are read as two points, both points share the same x and the
              // segment is vertical.
              val j = i * 4
              freqLinePoints[j + 0] = x
              freqLinePoints[j + 2] = x
              // vDisplayed holds two floats per bin; only the even slot gets the x coordinate
              // here.
              vDisplayed[i * 2] = x
            }
          }) {
        // This runs inside the DrawScope, which is passed last as this. It relies on the x arrays
        // already filled by onSizeChanged. The state objects are passed as references, so only
        // reads made inside drawSpectrum tie redraws to them.
        drawSpectrum(
          markerStart, markerLevelDb, now0, markerOffsetDb, noiseFloorDb, specMax, effPxPerHz,
          frozenMag, isLogScale, dmAmp, areaPoly, ny, hsDm, markerVersionState,
          drawStateA, drawStateB, drawStateC, drawStateD, chartStyleState, freqLinePoints,
          noiseClampedAmpA0, vDisplayed, inputDmScratch, peakVisibleState, noiseDmAmp, path,
          noiseFloorLine, secP0, drawStateE, peakFreqVisibleState, drawStateF, drawStateG,
          drawStateH, overlayLevelState, dm, niPx, this
        )
      }
    }

    // 底部信息栏
    if (footer != null) {
      // footerStateA and footerStateB are read here during composition. A change to either one
      // recomposes this content, not just the footer's drawing.
      SpectrumFooterOverlay(
        Modifier
          .fillMaxWidth()
          .height(footerHeight),
        footer, now0, footerStateA.value, footerStateB.value
      )
    }
  }
}
