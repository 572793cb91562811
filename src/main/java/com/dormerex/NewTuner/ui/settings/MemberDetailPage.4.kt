/*
 * Holds a private settings-row composable and a helper that turns an expiry-date label into epoch
 * milliseconds. NavRow stacks a fixed-height, full-width, clipped click area with a centred icon
 * slot, a weighted title and a trailing chevron. parseVipExpireMsFromText strips a label prefix,
 * parses the rest in a fixed time zone, and returns null when nothing usable is found. Neither
 * function calls the other.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dormerex.NewTuner.ui.theme.textPrimary
import com.dormerex.NewTuner.ui.theme.textSecondary
import com.dormerex.NewTuner.ui.utils.noRippleClick
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

@Composable
private fun NavRow(
    icon: @Composable () -> Unit,
    title: String,
    onClick: () -> Unit,
    noRipple: Boolean = false
) {
    val base = Modifier
        .height(56.dp)
        .fillMaxWidth()
        .clip(MaterialTheme.shapes.medium)
        .background(Color.Transparent)

    // noRipple swaps the standard clickable for the project's noRippleClick; both are added after
    // the clip, so taps land anywhere in the 56dp row.
    val clickableModifier = if (noRipple) {
        base.then(Modifier.noRippleClick(onClick))
    } else {
        base.then(Modifier.clickable(onClick = onClick))
    }

    // The end padding comes after the click modifier, so the padded strip still responds to taps.
    Row(
        modifier = clickableModifier.padding(end = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The fixed 45dp slot keeps titles lined up across rows whatever the icon's width.
        Box(
            modifier = Modifier.width(45.dp),
            contentAlignment = Alignment.Center
        ) {
            icon()
        }

        // weight(1f) gives the title all leftover width, pushing the chevron to the far end.
        Text(
            text = title,
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.bodyLarge,
            color = textPrimary,
            modifier = Modifier.weight(1f)
        )

        Icon(
            imageVector = Icons.Filled.ChevronRight,
            contentDescription = null,
            tint = textSecondary
        )
    }
}


private fun parseVipExpireMsFromText(expireText: String): Long? {
    // 支持格式：
    // - "订阅到期时间：2029年05月21日"
    // - "2029年05月21日"
    // - ""（空）
    val dateText = expireText.removePrefix("订阅到期时间：").trim()

    // 空/破折号
    if (dateText.isBlank() || dateText == "-") return null

    return try {
        // 固定的中文日期格式：yyyy年MM月dd日
        val sdf = SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA)
        // 按中国时区（Asia/Shanghai）解析
        sdf.timeZone = TimeZone.getTimeZone("Asia/Shanghai")
        // SimpleDateFormat is lenient by default, so "2029年13月01日" rolls over to January 2030
        // instead of failing.
        val d = sdf.parse(dateText)

        // 解析结果为 null 或解析出错时，按“无到期信息”处理。
        d?.time
    } catch (e: Throwable) {
        // Any parse failure gives the same null as empty input.
        null
    }
}
