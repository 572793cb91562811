/*
 * Renders a fixed, scrollable help page of question-and-answer cards. FaqPage builds a hard-coded
 * list of QAItem entries and lays them out in one vertically scrolling column on the page
 * background. It hands each entry to QaCard, which draws the question above its bulleted answers.
 * Vertical system insets are consumed once at the column. A trailing spacer sized from
 * LocalBottomOverlayExtra keeps the last card reachable above any bottom overlay.
 */
package com.dormerex.NewTuner.ui.about

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.Alignment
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

/**
 * Entry point for the FAQ screen. Cards appear on screen in exactly the order of the entries
 * below, so reordering questions means moving entries in this list.
 */
@Composable
fun FaqPage(aboutViewModel: SettingsViewModel) {
    // Nineteen entries, each pairing one question string q with one or more answer strings a. The
    // text is inline Simplified Chinese rather than loaded from resources, so wording changes
    // happen directly here. The list is rebuilt each time FaqPage recomposes.
    val list = listOf(
        QAItem(
            q = "没有声音/输入电平一直为 0？",
            a = listOf(
                "首次进入请允许麦克风权限；若拒绝，请到系统设置中重新开启。",
                "确保未被蓝牙/耳机抢占；靠近声源。",
                "重启应用或设备后再试。"
            )
        ),
        QAItem(
            q = "为什么播放参考音会有爆音？",
            a = listOf(
                "默认使用 Native 合成器（Neon），一般无爆音。",
                "部分机型会回退到软件合成器，效率较低，可能出现爆音。"
            )
        ),
        QAItem(
            q = "指针抖动怎么办？",
            a = listOf(
                "将阻尼调到“高”。",
                "保持稳定持续音，降低环境噪声。"
            )
        ),
        QAItem(
            q = "指针总是整体偏左/偏右（居中不在 0）？",
            a = listOf(
                "您可能启用了「固定音分/相对音分」，它会把每个音的“居中角度”按音分偏移。若只是想按十二平均律校准，请在「音律音分」页面切回「十二平均律」，或点「默认」恢复全部 0。",
                "另一种可能是 A4 基准频率不是 440 Hz（如乐队/钢琴设为 442/443）。请到设置中把标准音 A4 调整为与您的基准一致。"
            )
        ),
        QAItem(
            q = "显示的音名和我的记谱习惯不一致？",
            a = listOf(
                "在设置中切换记谱方式，英文 EN / 其他记谱。调音主界面的显示会立即按新记谱渲染。"
            )
        ),
        QAItem(
            q = "八度数字会跳动/来回变化？",
            a = listOf(
                "八度显示来自实时音高检测结果；乐器发声并非单一频率，且不同环境噪声、收音距离/角度、手机麦克风与机型差异，都可能导致八度在相邻值间偶尔跳动。",
                "App 已做了大量优化（去噪、稳态判定、滤波等），这种轻微跳动通常不影响调音精度。",
                "调音时请以「音名」与「音分偏差」为准：音名稳定且音分接近 0，即可认为已调准。"
            )
        ),
        QAItem(
            q = "我的声音明明很大为何指针（音名）不动？",
            a = listOf(
                "为在移动设备上兼顾速度、稳定性与精度，App 采用多级滤波与多算法融合，并结合大量实验与参数标定来降低误检。",
                "在极低/极高频段更容易受噪声、谐波与设备频响影响产生误判，因此为保证精度，目前仅支持 A0~G8 范围内的音高检测。",
                "若需要超出该范围的测量或更偏“频谱/泛音分析”的用途，建议使用 App 内的频谱分析工具。"
            )
        ),
        QAItem(
            q = "可以用它给钢琴调律吗？",
            a = listOf(
                "不建议：钢琴共振强、谐波非常丰富，且存在“非整倍频”与“伸缩调律”，单纯按十二平均律的音名/音分对齐，可能与实际钢琴调律目标不一致。",
                "钢琴同音弦（2~3 根）的一致性与拍频需要非常稳定的拾音位置；手机/平板的轻微移动、角度变化、反射与环境噪声都会显著影响识别结果。",
                "建议请专业钢琴调律师处理，或使用支持钢琴伸缩曲线/同音弦校准的专用调律设备。"
            )
        ),
        QAItem(
            q = "为什么「调音指引」页播放的弦音不是“完美音准”？",
            a = listOf(
                "该页面的弦音为真实乐器的实录采样（非理论纯音/算法合成），因此可能会有轻微音准偏差与泛音差异。",
                "音准与音色会受到采样素材、录制条件等影响，主要受限于音源提供者，无法保证每一个音都绝对“完美”。",
                "该音频仅作参考：实际调音请结合指针/滑块与界面显示的音准状态（音名稳定、音分偏差接近 0）来校准您的乐器。"
            )
        ),
        QAItem(
            q = "参考音（A、C 等）播放不了/忽大忽小？",
            a = listOf(
                "参考音只在「参考音」页签下播放，切换回「调音器」时会自动停止。",
                "检查系统媒体音量与静音开关；音乐类 App 抢占音频焦点也会导致无声，关闭后再试。",
                "若标准音 A4 或音律被调整，参考音频率也会随之变化，必要时恢复默认。"
            )
        ),
        QAItem(
            q = "参考音的频率不准？",
            a = listOf(
                "请确认标准音频率设置正确（常用 440 Hz）。",
                "如果启用了固定/相对音分，参考音会带上相应偏移；要绝对校准，请先切回十二平均律。"
            )
        ),
        QAItem(
            q = "输入音分（固定/相对）时提示不合法？",
            a = listOf(
                "仅允许 -100~100 范围，支持小数；只能有一个小数点，±号只能在最前面。",
                "当输入 “-” 或 “.” 等不完整数字会被提示并标红，对应输入框会闪烁提示。"
            )
        ),
        QAItem(
            q = "延迟大/识别慢？",
            a = listOf(
                "将阻尼模式调为「低」可提升响应速度（抖动会变大）；「中」是折中方案。",
                "避免极强混响或噪声环境。",
                "在频谱模式下，高精度 FFT 需要占用大量计算资源。为平衡功耗，设备不会一直全速计算，因此会有些许延迟，专业 DAW 软件也是如此。非科研用途建议使用 2048 点或 4096 点 FFT 精度，这也是大多数 DAW 的默认设置。"
            )
        ),
        QAItem(
            q = "音律音分调乱了怎么办？",
            a = listOf(
                "进入「音律音分」页面，点击「默认」。这会把您设置的音分数值全部恢复为 0，并切回「十二平均律」。"
            )
        ),
        QAItem(
            q = "打开了调音器软件，电量掉的特别快？",
            a = listOf(
                "本软件做了完善生命周期处理，在非调音器/参考音界面及主界面不可见情况，自动关闭调音器的所有分析功能。",
                "但当您在打开软件续航有明显变化的时候，请检查设置：是否开启了屏幕常亮？是否启用了高精度模式调音？是否启用了高精度 FFT？（高精度调音模式与高精度 FFT 将大幅增加计算量）"
            )
        ),
        QAItem(
            q = "App 界面不丝滑？",
            a = listOf(
                "本软件已对高刷机型适配优化，并用 Android 官方 API 申请机型支持的最高刷新率进行显示，但是否被接受取决于手机 ROM。",
                "已知多家系统 ROM 在选择「智能刷新率」的情况下，仅少数「白名单」App 具备高刷能力，如需体验高刷，请将显示设置里的刷新率选项选至「高刷新率/高帧率」，并确认本应用的配置为 90 / 120 / 144 Hz 等高刷配置。",
                "已知多家系统 ROM 在选择「高刷新率/高帧率」的情况下刷新率仍有被拉回 60Hz 的情况，此时可以尝试在电池选项中，将电池模式切换到「游戏模式/性能模式」，以获得最佳体验。"
            )
        ),
        QAItem(
            q = "节拍器下人声喊拍节奏不稳？",
            a = listOf(
                "由于人声发音下每个数字的发音起音和上升时间做不到完全一致，在高BPM下，会出现略轻微的节奏不稳，这是物理规律导致的，您如果需要高精度高BPM请选择其他除人声喊拍以外的合成音色。"
            )
        ),
        QAItem(
            q = "为什么我的会员信息不对？",
            a = listOf(
                "会员信息保存于服务器，先检查网络，在某些网络环境不好的情况下，App 会显示本地缓存的会员信息，看起来不对，因此建议更换网络环境，并重启 App。"
            )
        ),
        QAItem(
            q = "我是永久会员，为什么很多选项我仍无法点击？",
            a = listOf(
                "App 与服务器校验时间信息，当偏差较大时会回退基础模式，此时，建议您开启手机的“自动同步网络时间”，或手动校准系统时间。"
            )
        ),
    )

    // Read from the composition local so the trailing spacer can reserve room for whatever overlay
    // covers the page bottom. For example, an overlay extra of 56.dp makes the spacer's
    // extraHeight 12.dp + 56.dp = 68.dp.
    val bottomOverlayExtra = LocalBottomOverlayExtra.current

    // Modifier order matters here. The background comes before the insets and padding, so the page
    // colour fills the whole area. verticalScroll comes last, so the 16.dp side padding and 10.dp
    // top padding stay fixed around the viewport while the cards scroll inside it. No bottom
    // padding is set because the trailing spacer, which scrolls with the content, supplies that
    // gap.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBg)
            .consumeVerticalSystemInsets() // ✅ 顶层统一消费垂直 insets（只消费一次）
            .padding(start = 16.dp, top = 10.dp, end = 16.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {

        // Spacers go only between neighbouring cards. With 19 entries, indices 0 to 17 each get a
        // 10.dp spacer after them and index 18 does not. That gives 18 gaps and no extra space
        // before the bottom spacer.
        list.forEachIndexed { index, item ->
            QaCard(item)
            if (index < list.lastIndex) Spacer(modifier = Modifier.height(10.dp))
        }

        // 底部占位：确保最底部项可被滑上来，同时不会被遮挡
        BottomInsetsSpacer(
            includeIme = false,
            minHeight = 12.dp,
            extraHeight = 12.dp + bottomOverlayExtra // ✅ 让内容底部多留出 Overlay 高度
        )
    }
}

/**
 * Draws one FAQ entry as a full-width card with 8.dp rounded corners. It shows the question in
 * primary colour and medium weight, an 8.dp gap, and then each answer on its own line.
 */
@Composable
private fun QaCard(item: QAItem) {
    // The background and its shape are applied before the padding. This makes the rounded fill
    // cover the 12.dp inner margin, so the text sits inside the card rather than on its edge.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(cardBg, shape = RoundedCornerShape(8.dp))
            .padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The question uses the theme's bodyLarge style, one step above the answers' bodyMedium,
        // which together with the colour difference separates question from answers.
        Text(
            text = item.q,
            color = textPrimary,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.bodyLarge
        )
        // If an entry's answer list is empty, the card still shows the question followed by this
        // gap and nothing below it.
        Spacer(modifier = Modifier.height(8.dp))
        // Answers are drawn in list order, each in its own Text prefixed with a bullet and a
        // space. Consecutive answers have no spacing between them beyond normal line height.
        item.a.forEach { ans ->
            Text(
                text = "• $ans",
                color = textSecondary,
                style = MaterialTheme.typography.bodyMedium
            )
        }
    }
}
