package com.dormerex.NewTuner.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dormerex.NewTuner.ui.theme.textPrimary

/**
 * Both icons have a null contentDescription, so accessibility services skip them.
 */
private val verifiedIcon: @Composable () -> Unit = { Icon(Icons.Filled.Verified, contentDescription = null) }

private val lockIcon: @Composable () -> Unit = { Icon(Icons.Filled.Lock, contentDescription = null) }

/**
 * The RowScope receiver fits a button content slot. confirmDeleteText has no receiver, so it fits
 * a plain slot.
 */
private val cancelText: @Composable RowScope.() -> Unit = {
    Text("取消")
}

private val confirmDeleteText: @Composable () -> Unit = {
    Text("确认删除账户")
}

/**
 * Capped at 420.dp and scrollable, so a long warning scrolls inside the cap instead of growing its
 * container.
 */
private val deleteWarningColumn: @Composable () -> Unit = {
    Column(
        modifier = Modifier
            .heightIn(max = 420.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text("删除后无法恢复，包括所有账户资料与订阅记录。此操作将立即生效。", color = textPrimary)
    }
}
