/*
 * Composable pieces for a member detail settings screen. A confirm button launches a WeChat
 * operation through the view model in the caller's coroutine scope and reads the loading flag from
 * the UI state to disable itself. A section header, a rounded card container and an inset thin
 * divider supply the layout around it.
 */
package com.dormerex.NewTuner.ui.settings

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dormerex.NewTuner.ui.theme.cardBg
import com.dormerex.NewTuner.ui.theme.dividerColor
import com.dormerex.NewTuner.ui.theme.textSecondary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// 会员详情

// Button that starts the WeChat operation; disabled while one is already running.
@Composable
private fun memberDetailButton(
    scope: CoroutineScope,
    model: MemberDetailViewModel,
    context: Context,
    state: State<MemberUiState>,
    state1: MutableState<String?>
) = TextButton(
    onClick = remember(scope, model, context) {
        {
            // Each tap launches a new coroutine, so the operation runs outside the click callback;
            // the remembered lambda is rebuilt only when scope, model or context change.
            scope.launch {
                runWechatOperation(model, context, state1)
            }
        }
    },
    enabled = !memberUiState(state).wechatOpLoading
) { Text("确定") }


@Composable
private fun SectionHeader(title: String, isFirst: Boolean = false) {
    // Top padding is 0 dp for the first header and 6 dp for any other, so only later sections get
    // extra space above them.
    Text(
        title,
        modifier = Modifier.padding(start = 4.dp, top = if (isFirst) 0.dp else 6.dp, bottom = 6.dp),
        style = MaterialTheme.typography.labelMedium.copy(color = textSecondary,
            fontWeight = FontWeight.Medium)
    )
}

@Composable
private fun CardBlock(content: @Composable ColumnScope.() -> Unit) {
    // Clip comes before background, so the card fill takes the rounded medium shape; the padding
    // applied last then insets content 10 dp horizontally inside that fill.
    Column(
        Modifier.fillMaxWidth()
            .clip(MaterialTheme.shapes.medium)
            .background(cardBg)
            .padding(horizontal = 10.dp),
        content = content
    )
}

@Composable
private fun ThinDivider() {
    // A half-dp line inset 45 dp at the start and 10 dp at the end.
    Divider(Modifier.padding(start = 45.dp, end = 10.dp),
        thickness = 0.5.dp, color = dividerColor)
}
