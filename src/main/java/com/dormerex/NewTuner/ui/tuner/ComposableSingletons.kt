/*
 * Supplies fixed composable content for the tuner screen's soft permission prompts: two prompt
 * bodies and two button labels. Each prompt body is a full-width column with a bold title over a
 * lighter explanation, and both use identical sizes and spacing so the prompts look the same. The
 * button lambdas take a RowScope receiver, so they fit a Row-based content slot such as a
 * button's. As vals inside objects, each lambda is created once and the same instance is handed
 * out on every use.
 */
package com.dormerex.NewTuner.ui.tuner

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dormerex.NewTuner.ui.theme.textPrimary
import com.dormerex.NewTuner.ui.theme.textSecondary

// 调音器页，轻提示UI顶层元素
object ComposableSingletons {
    //调音页轻提示相关 UI 元素定义
    object TunerScreenKt {
        /* ===========================
        * Soft hint content & actions
        * =========================== */
        //麦克风授权提示 UI
        val micPermissionLambda = @Composable {
            // Modifier order matters: padding comes after heightIn, so the 86dp floor includes the
            // padding, leaving at least 86 − 2×14 = 58dp for the text.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 86.dp)
                    .padding(horizontal = 18.dp, vertical = 14.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The title uses a 22sp line height on an 18sp font to give it slight leading.
                Text(
                    text = "允许使用您的麦克风权限",
                    color = textPrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 22.sp
                )
                // The 6dp gap separates the title from the body text.
                Spacer(Modifier.height(6.dp))
                // The body wraps within the full width minus 2×18 = 36dp of horizontal padding.
                Text(
                    text = "识别您演奏的乐器音高，应用需要申请麦克风权限以采集音频。",
                    color = textSecondary,
                    fontSize = 14.sp,
                    lineHeight = 18.sp
                )
            }
        }

        //后台通知权限请求 UI
        val notificationPermissionLambda = @Composable {
            //仅UI
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 86.dp)
                    .padding(horizontal = 18.dp, vertical = 14.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // The layout is the same as the microphone prompt, so switching prompts keeps the
                // box size and alignment.
                Text(
                    text = "允许通知权限以支持后台播放",
                    color = textPrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.SemiBold,
                    lineHeight = 22.sp
                )
                Spacer(Modifier.height(6.dp))
                // This longer body may wrap to several 18sp lines; heightIn sets only a floor, so
                // the column grows to fit.
                Text(
                    text = "开启后台节拍器需要通知权限（用于前台服务常驻通知）。若拒绝，将自动切换为前台播放（离开应用会停止播放）。",
                    color = textSecondary,
                    fontSize = 14.sp,
                    lineHeight = 18.sp
                )
            }
        }

        //拒绝按钮 UI
        val rejectButtonLambda: @Composable RowScope.() -> Unit = {
            Text(
                text = "拒绝",
                fontSize = 16.sp
            )
        }

        //同意及继续按钮 UI
        val agreeButtonLambda: @Composable RowScope.() -> Unit = {
            Text(
                text = "同意并继续",
                fontSize = 16.sp
            )
        }
    }
}
