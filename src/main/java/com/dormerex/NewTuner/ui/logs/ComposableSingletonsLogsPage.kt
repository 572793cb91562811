/*
 * Supplies fixed composable lambdas for a logs page: short text labels, the body of a card with a
 * heading and bullet tips, and a decoration box for a text input. Every member is a val built once
 * with the object, so callers get the same lambda instance on each recomposition. The receiver
 * types match the slots they fill: RowScope for button content, ColumnScope for card content, and
 * a function taking innerTextField for a text field decoration.
 */
package com.dormerex.NewTuner.ui.logs

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.dormerex.NewTuner.ui.theme.InputBg as inputBg
import com.dormerex.NewTuner.ui.theme.TextPrimary as textPrimary
import com.dormerex.NewTuner.ui.theme.TextSecondary as textSecondary

/**
 * Holds no mutable state; typography is read from the enclosing MaterialTheme when each lambda
 * composes, and colors come from the aliased theme imports.
 */
internal object `ComposableSingletons$LogsPageKt` {
    // Dialog prompt title
    internal val `lambda$_1613423251`: @Composable () -> Unit = {
        Text(
            "\u8bf7\u8865\u5145\u60a8\u7684\u7684\u4fe1\u606f\u53ca\u9047\u5230\u7684\u95ee\u9898\uff08\u63a8\u8350\uff09",
            style = MaterialTheme.typography.titleMedium
        )
    }

    // Cancel button label
    internal val `lambda$_447399896`: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88")
    }

    // Usage notes card content
    internal val `lambda$534821098`: @Composable ColumnScope.() -> Unit = {
        Column(modifier = Modifier.padding(12.dp)) {
            // The heading uses textPrimary while the tips use textSecondary, which gives two
            // levels of emphasis.
            Text(
                "\u8c03\u8bd5\u65e5\u5fd7\u4f7f\u7528\u8bf4\u660e",
                color = textPrimary,
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.bodyLarge
            )
            // An 8.dp gap separates the heading from the tips, which are spaced more tightly at
            // 4.dp.
            Spacer(Modifier.height(8.dp))
            // Tips are shown in list order, and the loop reads only this list, so entries can be
            // added or removed here alone.
            val tips = listOf(
                "\u5e73\u65f6\u4e0d\u5efa\u8bae\u4e00\u76f4\u5f00\u542f\u6587\u4ef6\u65e5\u5fd7\uff0c\u4f1a\u5e26\u6765\u989d\u5916\u7684\u6027\u80fd\u5f00\u9500\u548c\u5b58\u50a8\u5360\u7528\u3002",
                "\u9047\u5230\u95ee\u9898\u6216\u7591\u4f3c BUG \u65f6\uff0c\u53ef\u4ee5\u4e34\u65f6\u6253\u5f00\u4e0b\u9762\u7684\u300c\u6587\u4ef6\u65e5\u5fd7\u5f00\u5173\u300d\uff0c\u4fdd\u6301\u5f00\u542f\u5e76\u590d\u73b0\u95ee\u9898\u3002",
                "\u590d\u73b0\u5b8c\u6210\u540e\uff0c\u4f7f\u7528\u4e0b\u65b9\u7684\u300c\u4fdd\u5b58\u5e76\u6253\u5305\u300d\u751f\u6210\u65e5\u5fd7\u538b\u7f29\u5305\uff0c\u901a\u8fc7\u90ae\u7bb1\u6216\u5176\u4ed6\u65b9\u5f0f\u63d0\u4ea4\u7ed9\u5ba2\u670d / \u5f00\u53d1\u8005\u6392\u67e5\u3002",
                "\u95ee\u9898\u63d0\u4ea4\u5b8c\u6216\u6392\u67e5\u7ed3\u675f\u540e\uff0c\u5efa\u8bae\u5173\u95ed\u6587\u4ef6\u65e5\u5fd7\u5f00\u5173\uff0c\u6062\u590d\u6b63\u5e38\u7684\u6027\u80fd\u548c\u7a7a\u95f4\u5360\u7528\u3002"
            )
            // Spacers go only between items, so the four tips get three 4.dp spacers, with none
            // before the first or after the last.
            tips.forEachIndexed { index, tip ->
                if (index > 0) {
                    Spacer(Modifier.height(4.dp))
                }
                // The same bullet prefix is prepended to every tip.
                Text(
                    "\u2022 " + tip,
                    color = textSecondary,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
    }

    // Clear raw logs button label
    internal val `lambda$917739089`: @Composable RowScope.() -> Unit = {
        Text("\u6e05\u7a7a\u539f\u59cb\u65e5\u5fd7", fontWeight = FontWeight.Medium)
    }

    // Decoration box for the text input field
    internal val `lambda$1504256799`: @Composable (@Composable () -> Unit) -> Unit = { innerTextField ->
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(inputBg, RoundedCornerShape(8.dp))
                .padding(horizontal = 8.dp, vertical = 6.dp)
        ) {
            // A decoration box must call innerTextField exactly once; here the field is drawn
            // inside the padded, rounded input background.
            innerTextField()
        }
    }
}
