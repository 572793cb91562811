/*
 * Holds the settings list page's fixed UI pieces (a back-arrow icon, button labels, and dialog
 * titles and messages) as composable lambdas stored in vals. Each lambda is built once, when the
 * object is first used, so callers pass the same instance on every recomposition instead of
 * creating a new one. The receiver type decides where each lambda fits: BoxScope for box-scoped
 * slots, RowScope for row-scoped content such as button bodies, and none for plain slots like
 * dialog titles and text.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.dormerex.NewTuner.ui.theme.danger
import com.dormerex.NewTuner.ui.theme.textPrimary

object ComposableSingletonsSettingsListPage {
    /**
     * The content description gives the back arrow a spoken label for screen readers.
     */
    internal val backIcon: @Composable BoxScope.() -> Unit = {
        Icon(Icons.Default.ArrowBack, contentDescription = "返回")
    }

    internal val restoreDefaultsButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "恢复默认设置", fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
    }

    /**
     * The danger colour marks this label and the other clear and restore labels as destructive
     * actions.
     */
    internal val clearTimeCountText: @Composable RowScope.() -> Unit = {
        Text(text = "清除时间计数", color = danger)
    }

    internal val clearSectionCountText: @Composable RowScope.() -> Unit = {
        Text(text = "清除小节计数", color = danger)
    }

    internal val clearAllCountersText: @Composable RowScope.() -> Unit = {
        Text(text = "清除所有计数器", color = danger)
    }

    internal val closeText: @Composable RowScope.() -> Unit = {
        Text(text = "关闭")
    }

    /**
     * Fills a required composable slot while drawing nothing.
     */
    internal val emptyContent: @Composable () -> Unit = {}

    internal val clearCountersTitle: @Composable () -> Unit = {
        Text(text = "清除计数器")
    }

    internal val clearCountersDescription: @Composable () -> Unit = {
        Text(text = "将清除节拍器的计数统计数据，且无法撤销。\n\n请选择要清除的项目：")
    }

    /**
     * This has the same content as restoreDefaultDialogText but is a separate instance, so editing
     * one label leaves the other unchanged.
     */
    internal val restoreDefaultText: @Composable RowScope.() -> Unit = {
        Text(text = "恢复默认", color = danger)
    }

    /**
     * cancelText, cancelButtonText and cancelDialogText are identical but independent.
     */
    internal val cancelText: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }

    internal val restoreSettingsTitle: @Composable () -> Unit = {
        Text(text = "恢复默认设置")
    }

    internal val restoreSettingsDescription: @Composable () -> Unit = {
        Text(text = "这将清除当前所有偏好设置。\n\n操作无法撤销，确定要恢复为默认设置吗？")
    }

    internal val understoodText: @Composable RowScope.() -> Unit = {
        Text(text = "我知道了，继续")
    }

    internal val cancelButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }

    internal val moveSettingsReminder: @Composable () -> Unit = {
        Text(text = "移调设置提醒")
    }

    internal val restoreDefaultDialogText: @Composable RowScope.() -> Unit = {
        Text(text = "恢复默认", color = danger)
    }

    internal val confirmText: @Composable RowScope.() -> Unit = {
        Text(text = "确定")
    }

    internal val cancelDialogText: @Composable RowScope.() -> Unit = {
        Text(text = "取消")
    }

    /**
     * Explicit colour and weight arguments override those values from the titleLarge style.
     */
    internal val zoomTitleText: @Composable () -> Unit = {
        Text(text = "界面缩放", color = textPrimary, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.SemiBold)
    }
}
