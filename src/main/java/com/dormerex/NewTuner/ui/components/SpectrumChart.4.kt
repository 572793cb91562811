/*
 * Builds helpers for a spectrum chart: a scrollable help dialog, FFT-size-dependent smoothing
 * coefficients, display refresh-rate tracking, and frequency-axis and bin sampling. The smoothing
 * functions take a coefficient tuned for a 4096-point window and scale it by the current window
 * length. The refresh-rate composable keeps a Compose state in step with a DisplayManager listener
 * and snaps raw rates to fixed tiers. The axis helpers map a frequency to a 0..1 position on a log
 * or linear axis, and read a float array at a fractional index by linear interpolation.
 */
package com.dormerex.NewTuner.ui.components

import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Handler
import android.os.Looper
import android.view.Display
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

@Composable
private fun SpectrumHelpDialog(
    scroll: ScrollState,
    onDismiss: () -> Unit
) {
    val cfg = LocalConfiguration.current
    // The body takes 60% of the screen height, clamped to 240–420 dp; an 800 dp screen gives 480
    // dp, which is capped to 420 dp.
    val maxBodyHeight = (cfg.screenHeightDp.dp * 0.60f).coerceIn(240.dp, 420.dp)

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("知道了") } },
        title = { Text("频谱图选项说明") },
        text = {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(max = maxBodyHeight)
                    .verticalScroll(scroll)
            ) {
                Text(
                    text =
                        "样式：仅影响展示风格；条形图有峰值点，折线/面积便于看整体趋势。\n" +
                                "标签&坐标：开关“峰值点/峰值频率”；坐标 Log 接近听感、Line 等距便于技术观察。\n" +
                                "FFT 精度（选型建议）：\n" +
                                "1024–2048：更流畅、低延迟、低功耗（老机/日常）。\n" +
                                "4096（推荐默认）：清晰度与响应速度平衡。\n" +
                                "8192/16384：更细致看谐波/稳态，功耗与延迟上升。"
                )
            }
        }
    )
}

private fun calcReleaseForWindow(fftN: Int, sr: Float = 48000f): Float {
    val winMs  = fftN / sr * 1000f
    val refMs  = 4096f / sr * 1000f   // 4096 时长（毫秒）
    val refRel = 0.10f                 // 4096 的默认 release
    // The sample rate cancels out, so only the ratio fftN/4096 matters: 8192 gives 0.2, 1024 gives
    // 0.025, and 16384 gives 0.4.
    val rel    = refRel * (winMs / refMs)
    return rel.coerceIn(0.02f, 0.98f)
}

/** 峰值保持的“快起慢落”统一指数平滑（attack） */
private fun calcAttackForWindow(baseAttack: Float, fftN: Int, sr: Float = 48000f): Float {
    // 上面已有 calcReleaseForWindow(fftN, sr)：release ∝ 窗口时长/(4096)
    // 这里把 baseAttack 视作“每参考窗(4096)”的 release，把它等效成“每参考吸收快慢”
    val per4096Decay = (1f - baseAttack.coerceIn(0.001f, 0.999f))   // 衰减率
    val ratio = ((fftN / sr * 1000f) / (4096f / sr * 1000f)).coerceIn(0.125f, 8f) // 当前窗口对参考窗的倍率
    // Compounding the per-window decay keeps the response consistent across window sizes; with
    // baseAttack 0.3 and fftN 8192, the result is 0.7^2 = 0.49, so attack is 0.51.
    val decayPerWindow = per4096Decay.coerceIn(1e-6f, 1f).pow(ratio)
    val attack = (1f - decayPerWindow)
    return attack.coerceIn(0.02f, 0.98f)
}

@Composable
private fun rememberScreenRefreshRate(): Int {
    val ctx = LocalContext.current
    val view = LocalView.current
    val dm = remember { ctx.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager }
    // Seeded from the view's current display, or 60 Hz when none is attached, so the first frame
    // already has a tier.
    var hz by remember { mutableIntStateOf(canonicalRefreshRate(view.display?.refreshRate ?: 60f)) }

    DisposableEffect(view) {
        val displayId = view.display?.displayId ?: Display.DEFAULT_DISPLAY
        val listener = object : DisplayManager.DisplayListener {
            override fun onDisplayAdded(id: Int) {}
            override fun onDisplayRemoved(id: Int) {}
            override fun onDisplayChanged(id: Int) {
                if (id == displayId) {
                    // If the display can't be fetched, the previous hz is kept.
                    val rate = dm.getDisplay(id)?.refreshRate
                        ?: (dm.getDisplay(displayId)?.refreshRate)
                        ?: hz.toFloat()
                    hz = canonicalRefreshRate(rate)
                }
            }
        }
        // Callbacks go to the main looper, so the Compose state is written on the main thread.
        dm.registerDisplayListener(listener, Handler(Looper.getMainLooper()))
        // initial sync
        listener.onDisplayChanged(displayId)
        onDispose { dm.unregisterDisplayListener(listener) }
    }
    return hz
}

/* =========================
   刷新率规范化：60 / 90 / 120 / 144 / 165
   ========================= */
@Suppress("KotlinConstantConditions")
private fun canonicalRefreshRate(current: Float): Int {
    // NaN, infinite and sub-1 Hz readings are treated as 60; for example, 59.94 maps to 60, while
    // 200 falls past every tier and maps to 120.
    val r = if (current.isFinite() && current > 1f) current else 60f
    return when {
        r < 75f  -> 60f
        r < 105f -> 90f
        r < 132f -> 120f
        r < 154f -> 144f
        r < 180f -> 165f
        else     -> 120f // 超出已知档位时回落到 120
    }.roundToInt().coerceAtLeast(1)
}

/* =========================
   轴映射与采样
   ========================= */

private fun hzToFracOnAxis(hz: Float, fs: Float, isLog: Boolean, fminUi: Float, lowCutUi: Float): Float {
    val fMax = min(20000f, fs / 2f).coerceAtLeast(1f)
    // Capping fMin at 90% of fMax keeps the log range positive.
    val fMin = max(1f, max(fminUi, lowCutUi)).coerceAtMost(fMax * 0.9f)
    val f = hz.coerceIn(fMin, fMax)
    return if (isLog) {
        val range = (fMax / fMin).let { r -> if (r > 1f) ln(r) else 0f }
        // With fs 48000 and fMin 20, 1000 Hz maps to ln(50)/ln(1000) ≈ 0.566 on the log axis, and
        // to (1000−20)/19980 ≈ 0.049 on the linear axis.
        if (range <= 0f) 0f else (ln((f / fMin).toDouble()).toFloat() / range).coerceIn(0f, 1f)
    } else {
        ((f - fMin) / (fMax - fMin)).coerceIn(0f, 1f)
    }
}

private fun sampleLineAt(line: FloatArray, j: Float): Float {
    if (line.isEmpty()) return 0f
    val last = line.size - 1
    val x = j.coerceIn(0f, last.toFloat())
    val i0 = floor(x).toInt()
    // At the last index, i1 equals i0, so t is 0 and the last value is returned unchanged.
    val i1 = min(i0 + 1, last)
    val t = x - i0
    // Blends two neighbouring values; j = 2.25 gives 0.75·line[2] + 0.25·line[3].
    return line[i0] * (1f - t) + line[i1] * t
}
