/*
 * Keeps the end-user licence consent flag in the app DataStore and draws the consent dialog that
 * asks for it. LegalPrefs reads the flag as a Flow and writes it with setEula. LegalGateScreen
 * only shows the dialog and reports the user's choice through onAccept or onDecline. Saving that
 * choice is left to the caller.
 */
package com.dormerex.NewTuner.ui.welcome

import android.content.Context
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import com.dormerex.NewTuner.data.appDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** 简版协议闸门的同意状态，存于应用 DataStore。 */
object LegalPrefs {
    private val EULA_ACCEPTED = booleanPreferencesKey("eula_accepted")

    /**
     * A missing key reads as false, so a fresh install counts as not accepted until setEula has
     * written true.
     */
    fun getEula(context: Context): Flow<Boolean> =
        context.appDataStore.data.map { it[EULA_ACCEPTED] ?: false }

    suspend fun setEula(context: Context, accepted: Boolean) {
        context.appDataStore.edit { it[EULA_ACCEPTED] = accepted }
    }
}

/**
 * 许可协议弹窗：[isPriminaryConsent] 为 true 时弹出，返回是否正在展示。
 * 只能通过按钮关闭；[onAccept] 的两个参数依次表示是否展示了协议正文、是否展示了健康提示（本弹窗无健康提示）。
 */
@Composable
fun LegalGateScreen(
    isPriminaryConsent: Boolean,
    eulaText: String?,
    onDecline: () -> Unit,
    onAccept: (privacyShown: Boolean, healthShown: Boolean) -> Unit,
): Boolean {
    // Returning false without composing anything tells the caller that no dialog is on screen.
    if (!isPriminaryConsent) return false
    // onDismissRequest does nothing, and back and outside taps are turned off, so only the two
    // buttons close the dialog. When the text is null, the fallback message shows and onAccept's
    // first argument is false.
    AlertDialog(
        onDismissRequest = {},
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
        title = { Text("最终用户许可协议") },
        text = {
            Text(
                eulaText ?: "协议文本加载失败，请稍后重试。",
                modifier = Modifier.heightIn(max = 360.dp).verticalScroll(rememberScrollState()),
            )
        },
        confirmButton = { TextButton(onClick = { onAccept(eulaText != null, false) }) { Text("同意") } },
        dismissButton = { TextButton(onClick = onDecline) { Text("不同意") } },
    )
    return true
}
