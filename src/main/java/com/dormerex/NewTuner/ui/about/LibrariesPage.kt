/*
 * Builds a scrollable page with three cards that describe the pitch detection algorithm, the FFT
 * analysis, and instrument sample playback. Each card draws a title in the primary colour above a
 * description in the secondary colour. A bottom spacer sized by the overlay extra ends the page.
 */
package com.dormerex.NewTuner.ui.about

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.dormerex.NewTuner.ui.common.BottomInsetsSpacer
import com.dormerex.NewTuner.ui.common.consumeVerticalSystemInsets
import com.dormerex.NewTuner.ui.settings.LocalBottomOverlayExtra
import com.dormerex.NewTuner.ui.settings.SettingsViewModel
import com.dormerex.NewTuner.ui.theme.CardBg as cardBg
import com.dormerex.NewTuner.ui.theme.PageBg as pageBg
import com.dormerex.NewTuner.ui.theme.TextPrimary as textPrimary
import com.dormerex.NewTuner.ui.theme.TextSecondary as textSecondary

@Composable
fun LibrariesPage(aboutViewModel: SettingsViewModel) {
  // This is read from a composition local, so a new value recomposes the page and resizes the
  // trailing spacer.
  val bottomOverlayExtra = LocalBottomOverlayExtra.current
  // Background comes before the inset and padding modifiers, so the page colour fills the whole
  // area. verticalScroll comes after padding, so the 16dp side margins and 10dp top margin stay
  // fixed while the cards scroll inside them.
  Column(
    modifier = Modifier
      .fillMaxSize()
      .background(pageBg)
      .consumeVerticalSystemInsets()
      .padding(start = 16.dp, top = 10.dp, end = 16.dp)
      .verticalScroll(rememberScrollState())
  ) {
    // The shaped background is applied before the 12dp padding, so the padding sits inside the
    // rounded card fill.
    Column(modifier = Modifier.fillMaxWidth()
      .background(cardBg, MaterialTheme.shapes.medium).padding(12.dp)) 
    {
      Text("音高检测算法", color = textPrimary, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium)
      Spacer(Modifier.height(4.dp))
      Text("基于YIN-base的自研改进优化算法。", color = textSecondary, style = MaterialTheme.typography.bodyMedium)
    }
    // A 10dp gap separates each card from the next.
    Spacer(Modifier.height(10.dp))
    Column(modifier = Modifier.fillMaxWidth()
      .background(cardBg, MaterialTheme.shapes.medium).padding(12.dp)) 
    {
      Text("FFT频域分析算法", color = textPrimary, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium)
      Spacer(Modifier.height(4.dp))
      Text("采用 Liquid FFT进行频域分析，后端采用PFFFT加速。", color = textSecondary, style = MaterialTheme.typography.bodyMedium)
    }
    Spacer(Modifier.height(10.dp))
    Column(modifier = Modifier.fillMaxWidth()
      .background(cardBg, MaterialTheme.shapes.medium).padding(12.dp))
    {
      Text("乐器采样播放", color = textPrimary, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium)
      Spacer(Modifier.height(4.dp))
      Text("采用 Fluidsynth 播放乐器真实采样。", color = textSecondary, style = MaterialTheme.typography.bodyMedium)
    }
    // The spacer sits inside the scrolling column, so the last card can scroll past the overlay.
    // With a 56dp overlay extra, the third argument is 12 + 56 = 68dp.
    BottomInsetsSpacer(false, 12.dp, 12.dp + bottomOverlayExtra)
  }
}
