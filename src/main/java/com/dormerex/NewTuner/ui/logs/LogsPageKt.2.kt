/*
 * Renders the body of the logs card: a title, a description, a row of two pill buttons and a text
 * link that clears all logs and archives. The pack button only prepares a confirmation: it blanks
 * the caller's confirmTitle and confirmMessage and raises showConfirm, leaving the follow-up to
 * whoever watches that flag. The clear link launches clearLogsAndArchives on Dispatchers.IO in the
 * caller's scope, passing the repository, statusMsg, the scope and logcatActive. Every piece of
 * state is a MutableState owned by the caller, so this composable holds none of its own.
 */
package com.dormerex.NewTuner.ui.logs

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LocalMinimumInteractiveComponentEnforcement
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dormerex.NewTuner.logging.LogFilesRepository
import com.dormerex.NewTuner.ui.theme.buttonInactiveBg
import com.dormerex.NewTuner.ui.theme.buttonInactiveFg
import com.dormerex.NewTuner.ui.theme.textPrimary
import com.dormerex.NewTuner.ui.theme.textSecondary
import com.dormerex.NewTuner.ui.utils.noRippleClick
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Card body of the logs page: the header texts, the pack and clear buttons,
// and the clear link; the pack and clear work runs on the IO dispatcher.
// Declared elsewhere in this file:
// private fun isPacking(state: MutableState<Boolean>): Boolean
// private fun setFlag(state: MutableState<Boolean>, z: Boolean)
// private fun setFirstText(state: MutableState<String>, s: String)
// private fun setSecondText(state: MutableState<String>, s: String)
object LogsPageKt {
    /**
     * Declared as a ColumnScope extension, so it can be called only from inside a Column, but it
     * lays its content out in its own inner padded Column.
     */
    @Composable
    fun ColumnScope.LogsCardContent(
        accent: Color,
        scope: CoroutineScope,
        repo: LogFilesRepository,
        packing: MutableState<Boolean>,
        statusMsg: MutableState<String?>,
        logcatActive: MutableState<Boolean>,
        showConfirm: MutableState<Boolean>,
        confirmTitle: MutableState<String>,
        confirmMessage: MutableState<String>
    ) {
        Column(Modifier.padding(12.dp)) {
            Text("日志记录", color = textPrimary, style = MaterialTheme.typography.bodyLarge, fontWeight = FontWeight.Medium)
            Spacer(Modifier.height(4.dp))
            Text("打开文件日志后，AppLog 将持续把关键日志写入本地文件，以便 App 在崩溃或进程被系统杀死后排查问题。您可以随时手动“保存并打包”，生成一个包含最近日志的压缩包。",
                color = textSecondary, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(10.dp))

            // Both buttons share a fixed 34dp height, a RoundedCornerShape(50) pill and the same
            // padding, so they line up in this row with 8dp between them.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Every check reads packing through isPacking, so while packing is true the button
                // is disabled, its label switches to the in-progress text, and the early return in
                // onClick adds a second guard against starting another confirmation.
                Button(
                    onClick = {
                        if (isPacking(packing)) return@Button
                        setFirstText(confirmTitle, "")
                        setSecondText(confirmMessage, "")
                        setFlag(showConfirm, true)
                    },
                    enabled = !isPacking(packing),
                    shape = RoundedCornerShape(50),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = accent, contentColor = Color.Black,
                        disabledContainerColor = accent.copy(alpha = 0.35f),
                        disabledContentColor = Color.Black.copy(alpha = 0.5f)
                    ),
                    modifier = Modifier.height(34.dp)
                ) { Text(if (isPacking(packing)) "正在打包…" else "保存并打包", fontWeight = FontWeight.Medium) }

                // This button is always disabled because enabled is the constant false; it uses
                // the theme's inactive colors and shows LogcatToggle as its content.
                Button(
                    onClick = { scope.launch(Dispatchers.IO) { packAndSaveLogs(repo, statusMsg) } },
                    enabled = false,
                    shape = RoundedCornerShape(50),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = buttonInactiveBg, contentColor = buttonInactiveFg
                    ),
                    modifier = Modifier.height(34.dp)
                ) { LogcatToggle() }
            }

            Spacer(Modifier.height(6.dp))

            // Providing false for this local stops Material3 from enlarging the clickable text to
            // the minimum touch-target size, so the link keeps its text height plus the 4dp
            // vertical padding.
            val local = LocalMinimumInteractiveComponentEnforcement
            CompositionLocalProvider(local provides false) {
                // The click modifier comes before padding, so the 4dp vertical padding counts as
                // part of the tappable area; the clearing work then runs on the IO dispatcher
                // instead of the main thread.
                Text(
                    "清空所有日志与压缩包",
                    color = accent,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier
                        .noRippleClick { scope.launch(Dispatchers.IO) { clearLogsAndArchives(repo, statusMsg, scope, logcatActive) } }
                        .padding(vertical = 4.dp)
                )
            }
        }
    }

}
