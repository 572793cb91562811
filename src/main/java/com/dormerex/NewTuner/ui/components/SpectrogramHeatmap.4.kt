package com.dormerex.NewTuner.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.dp
import com.dormerex.NewTuner.ui.theme.textSecondary
import java.util.Locale

/**
 * Two-row control bar: FFT size picker on top; noise-floor offset with ±3dB steps and the Log/Line
 * toggle below. Selection state comes from the parameters.
 */
@Composable
private fun TopControlsBar(
    modifier: Modifier,
    logScale: Boolean,
    onToggleScale: (SpectrumScale) -> Unit,
    FFT_SIZE: List<Int>,
    fftSize: Int,
    onSelectFFTsize: (Int) -> Unit,
    accent: Color,
    backgroundOffsetDb: Float,
    onBgSub3dB: () -> Unit,
    onBgAdd3dB: () -> Unit
) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            BasicText("FFT精度：", style = TextStyle(color = textSecondary, fontSize = 12.sp))
            Spacer(Modifier.width(6.dp))
            // Sizes scroll sideways instead of pushing the row past the screen width.
            Row(
                modifier = Modifier.weight(1f).horizontalScroll(rememberScrollState()),
                verticalAlignment = Alignment.CenterVertically
            ) {
                FFT_SIZE.forEachIndexed { idx, s ->
                    Option(accent, textSecondary, s.toString(), fftSize == s) { onSelectFFTsize(s) }
                    // Separators go only between entries, not after the last one.
                    if (idx != FFT_SIZE.lastIndex) {
                        BasicText(" | ", style = TextStyle(color = textSecondary, fontSize = 12.sp))
                    }
                }
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Scroll state for the noise floor value and its -3dB / +3dB controls
            val noiseScroll = rememberScrollState()
            // weight(1f) gives the noise section only the width left after the fixed-size Log/Line
            // toggle.
            Row(
                modifier = Modifier.weight(1f),
                verticalAlignment = Alignment.CenterVertically
            ) {
                BasicText("底噪：", style = TextStyle(color = textSecondary, fontSize = 12.sp), softWrap = false, maxLines = 1)
                Spacer(Modifier.width(8.dp))
                // clipToBounds stops scrolled-out text from drawing over the label or the toggle.
                Row(
                    modifier = Modifier.clipToBounds().horizontalScroll(noiseScroll),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // Locale.US keeps the number format independent of the device locale. %.0f
                    // rounds to whole dB, e.g. -12.4 shows as "-12 dBFS".
                    BasicText(String.format(Locale.US, "%.0f dBFS", backgroundOffsetDb), style = TextStyle(color = textSecondary, fontSize = 12.sp), softWrap = false, maxLines = 1)
                    Spacer(Modifier.width(8.dp))

                    // The −3dB step is enabled only while the offset is above -90, and +3dB only
                    // while it is below 0. At -90 or 0 the matching button is disabled.
                    val canSub = backgroundOffsetDb > -90f
                    val canAdd = backgroundOffsetDb < 0f

                    // A disabled button is dimmed and also gets no clickable modifier, so taps at
                    // the limit do nothing.
                    Modifier.alpha(if (canSub) 1f else 0.4f)
                        .then(if (canSub) Modifier.clickable { onBgSub3dB() } else Modifier)
                        .let {
                            BasicText("−3dB", modifier = it.padding(horizontal = 4.dp, vertical = 2.dp), style = TextStyle(color = if (canSub) accent else textSecondary, fontSize = 12.sp), softWrap = false, maxLines = 1)
                        }

                    Modifier.alpha(if (canAdd) 1f else 0.4f)
                        .then(if (canAdd) Modifier.clickable { onBgAdd3dB() } else Modifier)
                        .let {
                            BasicText("+3dB", modifier = it.padding(horizontal = 4.dp, vertical = 2.dp), style = TextStyle(color = if (canAdd) accent else textSecondary, fontSize = 12.sp), softWrap = false, maxLines = 1)
                        }
                }
            }
            Spacer(Modifier.width(8.dp))
            // Exactly one of Log and Line is highlighted, driven by logScale.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Option(accent, textSecondary, "Log", logScale) {
                    onToggleScale(SpectrumScale.Log)
                }
                BasicText(" | ", style = TextStyle(color = textSecondary, fontSize = 12.sp), softWrap = false, maxLines = 1)
                Option(accent, textSecondary, "Line", !logScale) {
                    onToggleScale(SpectrumScale.Line)
                }
            }
        }
    }
}
