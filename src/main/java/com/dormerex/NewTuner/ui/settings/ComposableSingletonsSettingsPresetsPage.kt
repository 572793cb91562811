/*
 * Keeps the preset page's fixed icons and labels as values that are built once, when the object is
 * first used, and then reused, since none of them reads any state. BoxScope receivers suit
 * icon-button slots, RowScope receivers suit button labels, and the receiverless values are dialog
 * titles.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.FileUpload
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/* Shared, non-capturing content for the preset page's icon buttons, dialog buttons and dialog titles. */
@Suppress("ktlint:standard:property-naming")
internal object `ComposableSingletons$SettingsPresetsPageKt` {

    /**
     * The second argument is the icon's content description for accessibility, so it matches the
     * text of the save dialog's title.
     */
    internal val `lambda$288570576`: @Composable BoxScope.() -> Unit = {
        Icon(Icons.Default.Add, "保存新预设")
    }

    internal val `lambda$_817959303`: @Composable BoxScope.() -> Unit = {
        Icon(Icons.Default.FileDownload, "导入预设")
    }

    internal val `lambda$_1110345128`: @Composable BoxScope.() -> Unit = {
        Icon(Icons.Default.FileUpload, "导出预设")
    }

    /**
     * Labels for starting or cancelling an import once the items to bring in have been chosen.
     */
    internal val `lambda$557171176`: @Composable RowScope.() -> Unit = { Text("开始导入") }

    internal val `lambda$1961040362`: @Composable RowScope.() -> Unit = { Text("取消") }

    internal val `lambda$_481172881`: @Composable () -> Unit = { Text("选择要导入的内容") }

    internal val `lambda$800422569`: @Composable RowScope.() -> Unit = { Text("保存") }

    internal val `lambda$_147629397`: @Composable RowScope.() -> Unit = { Text("取消") }

    /**
     * Only this title sets titleMedium; the other titles keep the surrounding text style.
     */
    internal val `lambda$335378224`: @Composable () -> Unit = {
        Text("保存新预设", style = MaterialTheme.typography.titleMedium)
    }

    internal val `lambda$569321669`: @Composable RowScope.() -> Unit = {
        Text("保存")
    }

    internal val `lambda$932788167`: @Composable RowScope.() -> Unit = { Text("取消") }

    internal val `lambda$1900513740`: @Composable () -> Unit = {
        Text("编辑预设标题")
    }

    /**
     * Choices for saving when a preset with a matching configuration already exists: discard, keep
     * a copy, or overwrite the existing one.
     */
    internal val `lambda$_148115819`: @Composable RowScope.() -> Unit = { Text("不保存") }

    internal val `lambda$378441356`: @Composable RowScope.() -> Unit = { Text("另存副本") }

    internal val `lambda$17981645`: @Composable RowScope.() -> Unit = { Text("更新已有") }

    internal val `lambda$_647006984`: @Composable () -> Unit = {
        Text("发现配置一致的预设")
    }

    /**
     * The import form of the same choices offers skipping instead of discarding.
     */
    internal val `lambda$2077342814`: @Composable RowScope.() -> Unit = { Text("跳过") }

    internal val `lambda$_335835563`: @Composable RowScope.() -> Unit = { Text("另存副本") }

    internal val `lambda$1136443030`: @Composable RowScope.() -> Unit = { Text("更新已有") }

    internal val `lambda$_1812325183`: @Composable () -> Unit = { Text("导入发现配置一致的预设") }

    internal val `lambda$1135973483`: @Composable RowScope.() -> Unit = { Text("取消") }
}
