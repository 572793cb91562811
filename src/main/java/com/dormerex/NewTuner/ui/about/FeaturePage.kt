/*
 * Renders a scrollable feature-introduction page as a column of rounded cards, one per titled
 * section, each listing its points as bullet lines. FeaturePage builds a fixed list of SectionItem
 * values inside its scrolling Column and hands each one to SectionCard, placing 10dp gaps between
 * cards. A final spacer reserves room at the bottom. Its height grows with whichever is larger:
 * the padding argument or LocalBottomOverlayExtra.
 */
package com.dormerex.NewTuner.ui.about

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.dormerex.NewTuner.ui.common.BottomInsetsSpacer
import com.dormerex.NewTuner.ui.common.consumeVerticalSystemInsets
import com.dormerex.NewTuner.ui.settings.LocalBottomOverlayExtra
import com.dormerex.NewTuner.ui.settings.SettingsViewModel
import com.dormerex.NewTuner.ui.theme.CardBg
import com.dormerex.NewTuner.ui.theme.PageBg
import com.dormerex.NewTuner.ui.theme.TextPrimary
import com.dormerex.NewTuner.ui.theme.TextSecondary

/**
 * 简单的“功能介绍”分页，按分区以卡片展示纯文字概览，不含动画。
 */
@Composable
fun FeaturePage(
    aboutViewModel: SettingsViewModel,
    padding: Dp = 0.dp
) {
    // 底部留白取 padding 与外层覆盖层额外高度中的较大者
    val extraBottom = maxOf(padding, LocalBottomOverlayExtra.current)
    // The background is set before the padding, so it fills the whole page edge to edge. The
    // padding comes before verticalScroll, so the 16dp sides and 10dp top frame the scroll
    // viewport instead of scrolling away with the content. No bottom padding is set here, because
    // the closing spacer supplies that gap.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(PageBg)
            .consumeVerticalSystemInsets()
            .padding(start = 16.dp, top = 10.dp, end = 16.dp)
            .verticalScroll(rememberScrollState())
    ) {
        // The list is built inside the composable without remember, so it is recreated on every
        // recomposition. Its order is the order the cards appear on screen.
        val sections = listOf(
            SectionItem(
                title = "产品特性",
                points = listOf(
                    "音频音高判断采用高度优化的检测算法。",
                    "默认采用 Native Neon 处理模式，生成高精度纯净波形，效率高、占用低、无爆音。",
                    "指针使用高阶阻尼算法，模拟机械指针转动。"
                )
            ),
            SectionItem(
                title = "核心调音",
                points = listOf(
                    "半音刻度表盘，±50 音分偏差可视化显示。",
                    "提供“低/中/高”阻尼，平衡响应与稳定。"
                )
            ),
            SectionItem(
                title = "音高算法",
                points = listOf(
                    "内置高度优化的检测算法，适配常见乐器与人声的音高检测。",
                    "噪声抑制与异常值过滤，降低环境干扰。"
                )
            ),
            SectionItem(
                title = "高精度模式",
                points = listOf(
                    "一般情况常见乐器不使用高精度模式，也有较高的校准精度（@440Hz±0.1Hz，@2000Hz±2Hz）。",
                    "在极高频率音频识别下，打开高精度模式将大幅提高识别精度（@8000Hz：YIN±2Hz，FFT±0.1Hz），但这会加大计算量导致耗电增加，机器热量增加。"
                )
            ),
            SectionItem(
                title = "屏幕常亮",
                points = listOf(
                    "为乐团/集体教学所设计，可批量调音避免屏幕熄灭。"
                )
            ),
            SectionItem(
                title = "参考音（音叉）",
                points = listOf(
                    "中心按钮播放/暂停参考音，可选波形。",
                    "随 A4 与音律设置动态调整频率。",
                    "支持多种波形及乐器。"
                )
            ),
            SectionItem(
                title = "乐器调音指引",
                points = listOf(
                    "预制常用的多类乐器。",
                    "内置数十种不同模式的调弦，覆盖标准调弦与特殊调弦。",
                    "支持乐器弦音播放功能，真实乐器采样。",
                    "支持手动选弦模式与自动识别模式调音。"
                )
            ),
            SectionItem(
                title = "音律与音分",
                points = listOf(
                    "十二平均律 / 固定音分 / 相对音分 / 多种预制乐制古律。",
                    "每个音独立偏移（-100~+100 音分，支持小数）。",
                    "一键“默认”恢复 0 偏移与十二平均律。"
                )
            ),
            SectionItem(
                title = "移调与记谱",
                points = listOf(
                    "半音级移调，适配移调乐器或曲目需要。",
                    "记谱显示可切换（如 EN 等），界面音名与八度同步更新。"
                )
            ),
            SectionItem(
                title = "标准音与显示",
                points = listOf(
                    "A4 频率可自定义（如 440 Hz / 442 Hz）。",
                    "八度/音名按 MIDI 规则换算，与移调联动。",
                    "支持参考音以固定音名播放与移调音名播放选择。"
                )
            ),
            SectionItem(
                title = "输入电平与提示",
                points = listOf(
                    "输入电平在底部以点阵显示，便于判断收音质量。",
                    "文字提示「高了一点/低了一点/音准完美」，直观指引调弦。"
                )
            ),
            SectionItem(
                title = "高精度FFT与热力图显示",
                points = listOf(
                    "为移动设备高度优化的 FFT 算法，其结果精度对标专业 DAW。",
                    "可选精度、可选坐标轴度量，让声音看得见。"
                )
            )
        )

        sections.forEachIndexed { idx, item ->
            SectionCard(item)
            // The spacer is added only between cards, never after the last one. With the twelve
            // sections here that gives eleven 10dp gaps, and the space below the last card comes
            // from the closing spacer instead.
            if (idx < sections.lastIndex) {
                Spacer(Modifier.height(10.dp))
            }
        }
        // The extra height is the fixed 12dp plus extraBottom. For example, padding 0dp and an
        // overlay extra of 56dp give extraBottom 56dp and extraHeight 68dp. Setting includeIme to
        // false keeps the keyboard out of this spacer's calculation.
        BottomInsetsSpacer(includeIme = false, minHeight = 12.dp, extraHeight = 12.dp + extraBottom)
    }
}

/**
 * Holds one card's content: title becomes the card header and each string in points becomes one
 * bullet line. An empty points list still draws the header and the 8dp spacer beneath it.
 */
private data class SectionItem(
    val title: String,
    val points: List<String>
)

@Composable
private fun SectionCard(item: SectionItem) {
    /**
     * The rounded CardBg background is applied before the 12dp padding, so the padding falls
     * inside the colored card and the text sits inset from its rounded edges.
     */
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(CardBg, RoundedCornerShape(8.dp))
            .padding(12.dp)
    ) {
        Text(item.title, color = TextPrimary, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyLarge)
        Spacer(Modifier.height(8.dp))
        // Each point is drawn as its own Text with a "• " prefix, so a long point wraps under the
        // same bullet instead of starting a new one.
        item.points.forEach {
            Text("• $it", color = TextSecondary, style = MaterialTheme.typography.bodyMedium)
        }
    }
}
