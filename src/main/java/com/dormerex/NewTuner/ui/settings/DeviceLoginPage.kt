/*
 * Shows the account's logged-in devices on a scrollable settings page, loaded through
 * DeviceLoginViewModel when the page first composes. The page draws one state at a time: a loading
 * skeleton, an offline, need-login or generic error card, or the sorted device list. Revoking a
 * device that is not the current one goes through a confirmation dialog. Two pieces of remembered
 * local state drive that dialog, and the view model's callback resets both. Raw last_seen_at
 * strings pass through parseUtcInstant, which supplies both the sort key and the local-time text
 * in each row's subtitle.
 */
package com.dormerex.NewTuner.ui.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Devices
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dormerex.NewTuner.data.remote.member.DeviceWithSessions
import com.dormerex.NewTuner.ui.common.BottomInsetsSpacer
import com.dormerex.NewTuner.ui.common.consumeVerticalSystemInsets
import com.dormerex.NewTuner.ui.theme.CardBg
import com.dormerex.NewTuner.ui.theme.Danger
import com.dormerex.NewTuner.ui.theme.DividerColor
import com.dormerex.NewTuner.ui.theme.LocalAccentColor
import com.dormerex.NewTuner.ui.theme.PageBg
import com.dormerex.NewTuner.ui.theme.TextPrimary
import com.dormerex.NewTuner.ui.theme.TextSecondary
import com.dormerex.NewTuner.ui.utils.noRippleClick
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Locale

/**
 * The color parameter tints only the device icons and falls back to LocalAccentColor when null;
 * spacing is added to the bottom spacer so callers can clear their own bottom bars.
 */
@Composable
fun DeviceLoginPage(
    spacing: Dp = 0.dp,
    color: Color?=null,
    onRequireReLogin: () -> Unit,
    vm: DeviceLoginViewModel = viewModel(),
) {
    val accent = color ?: LocalAccentColor.current
    val context = LocalContext.current
    val ui by vm.ui.collectAsStateWithLifecycle()

    // Keyed on Unit, so the refresh runs once each time the page enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        vm.refresh()
    }

    // Collects events for as long as the page stays composed; the context captured at that point
    // is used for the toast before the caller is asked to re-login.
    LaunchedEffect(Unit) {
        vm.events.collect { event ->
            when (event) {
                is DeviceLoginEvent.ForceReLogin -> {
                    Toast.makeText(context, event.reason, Toast.LENGTH_SHORT).show()
                    onRequireReLogin()
                }
            }
        }
    }

    // A non-null pendingRevokeUuid opens the dialog for that device, and revoking stays true while
    // the request is in flight, which locks both dialog buttons and outside dismissal.
    var pendingRevokeUuid by remember { mutableStateOf<String?>(null) }
    var revoking by remember { mutableStateOf(false) }

    // Current device first, then the others by last seen (newest first), ties kept in original order
    val sortedDevices by remember(ui.devices, ui.currentDeviceUuid) {
        // Recomputed only when the device list or current UUID changes. Missing or unparseable
        // times sort last among the others, with ties kept in list order. Example: A seen 10:00, B
        // with no time, C seen 12:00, current B gives B, C, A.
        derivedStateOf {
            val currentDeviceUuid = ui.currentDeviceUuid
            if (currentDeviceUuid.isNullOrBlank()) {
                ui.devices.withIndex()
                    .sortedWith(
                        compareByDescending<IndexedValue<DeviceWithSessions>> {
                            lastSeenMillis(it.value)
                        }.thenBy { it.index }
                    )
                    .map { it.value }
            } else {
                // Every entry matching the current UUID is kept, so duplicates stay at the top in
                // their original order.
                val current = ui.devices.withIndex()
                    .filter { it.value.device_uuid == currentDeviceUuid }
                    .map { it.value }
                val others = ui.devices.withIndex()
                    .filter { it.value.device_uuid != currentDeviceUuid }
                    .sortedWith(
                        compareByDescending<IndexedValue<DeviceWithSessions>> {
                            lastSeenMillis(it.value)
                        }.thenBy { it.index }
                    )
                    .map { it.value }
                current + others
            }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(PageBg)
            .consumeVerticalSystemInsets()
            .padding(start = 16.dp, top = 10.dp, end = 16.dp)
            .verticalScroll(rememberScrollState())
    ) {
        SectionHeader("登录设备")
        // Branch order matters: loading hides any error, and the OFFLINE and NEED_LOGIN kinds are
        // checked before the generic error text, so a kinded error shows its own card even when
        // error is set.
        if (ui.loading) {
            CardBlock {
                // skeleton
                repeat(3) {
                    SkeletonRow()
                    // Dividers go only between the three placeholder rows, never after the last.
                    if (it != 2) ThinDivider()
                }
            }
        } else if (ui.errorKind == DeviceLoginErrorKind.OFFLINE) {
            CardBlock {
                Text(
                    modifier = Modifier.padding(0.dp, 14.dp),
                    text = "请检查网络连接，单击重试。",
                    color = TextSecondary, fontSize = 14.sp
                )
                TextBasicAction("重试") { vm.refresh() }
            }
        } else if (ui.errorKind == DeviceLoginErrorKind.NEED_LOGIN) {
            CardBlock {
                Text(
                    modifier = Modifier.padding(0.dp, 14.dp),
                    text = ui.error ?: "未登录或登录已失效，正在跳转登录…",
                    color = Danger, fontSize = 14.sp
                )
                TextBasicAction("去登录", LocalAccentColor.current) {
                    Toast.makeText(context, "请重新登录", Toast.LENGTH_SHORT).show()
                    onRequireReLogin()
                }
            }
        } else if (ui.error != null) {
            CardBlock {
                Text(
                    modifier = Modifier.padding(0.dp, 14.dp),
                    text = ui.error!!,
                    color = Danger, fontSize = 14.sp
                )
                TextBasicAction("重试") { vm.refresh() }
            }
        } else {
            CardBlock {
                val currentDeviceUuid = ui.currentDeviceUuid
                // An empty device list yields an empty card with no rows or dividers.
                sortedDevices.forEachIndexed { index, d ->
                    val isCurrent = currentDeviceUuid != null && d.device_uuid == currentDeviceUuid
                    // A missing timestamp becomes "-", which utcToLocalText passes back unchanged.
                    val lastSeen = utcToLocalText(d.last_seen_at ?: "-")
                    val title = d.device_name ?: "未知设备"
                    // Each missing field shows as "-"; for example, platform Android, version 1.2,
                    // no IP and no timestamp give "Android · v1.2 · ip:- · 最近:-".
                    val subtitle = buildString {
                        append(d.platform ?: "-")
                        append(" · v")
                        append(d.app_version ?: "-")
                        append(" · ip:")
                        append(d.ip ?: "-")
                        append(" · 最近:")
                        append(lastSeen)
                    }
                    // Passing a null onRevoke for the current device hides its revoke action, so
                    // this page cannot log out the device it is running on.
                    DeviceRow(
                        color = accent,
                        title = title,
                        subtitle = subtitle,
                        isCurrent = isCurrent,
                        onRevoke = if (isCurrent) null else {
                            { pendingRevokeUuid = d.device_uuid }
                        }
                    )
                    // The last row is compared by index against sortedDevices, so no divider
                    // follows the final device.
                    if (index != sortedDevices.lastIndex) ThinDivider()
                }
            }
        }

        BottomInsetsSpacer(false, 12.dp, 12.dp + spacing)
    }

    // The dialog exists only while a UUID is pending; clearing it from any path closes the dialog.
    if (pendingRevokeUuid != null) {
        // Outside taps and back presses are ignored mid-request, so the dialog cannot vanish
        // before the callback resets state.
        AlertDialog(
            onDismissRequest = { if (!revoking) pendingRevokeUuid = null },
            confirmButton = {TextButton(
                onClick = {
                    val uuid = pendingRevokeUuid
                    if (uuid != null) {
                        // The flag is set before the call. The callback clears it and the pending
                        // UUID whether the request succeeds or fails, so the dialog always closes
                        // when the result arrives.
                        revoking = true
                        vm.revokeDevice(uuid) { ok, message ->
                            revoking = false
                            pendingRevokeUuid = null
                            if (ok) {
                                Toast.makeText(context, "已退出该设备", Toast.LENGTH_SHORT).show()
                            } else {
                                // The view model's message is shown when present; otherwise a
                                // generic failure text is used.
                                Toast.makeText(context, message ?: "退出失败", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                },
                enabled = !revoking
            ) {
                // A small spinner sits before the confirm label while the request runs.
                if (revoking) {
                    CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                    Spacer(modifier = Modifier.width(8.dp))
                }
                Text("确认", color = Danger)
            } },
            dismissButton = {
                TextButton(
                    onClick = { pendingRevokeUuid = null },
                    enabled = !revoking
                ) { Text("取消") }
            },
            title = { Text("退出设备") },
            text = { Text("确认退出该设备的登录？") }
        )
    }
}

@Composable
private fun SectionHeader(text: String) {
    // Shared label style for the page's section titles, drawn in the secondary text color.
    Text(
        text = text,
        style = MaterialTheme.typography.labelMedium.copy(
            color = TextSecondary,
            fontWeight = FontWeight.Medium
        ),
        modifier = Modifier.padding(start = 4.dp, top = 6.dp, bottom = 6.dp)
    )
}

@Composable
private fun CardBlock(content: @Composable ColumnScope.() -> Unit) {
    // Clipping comes before the background so the card color follows the theme's rounded medium
    // shape.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.medium)
            .background(CardBg)
            .padding(horizontal = 10.dp)
    ) { content() }
}

/** Placeholder row shown while the device list loads. */
@Composable
private fun SkeletonRow() {
    // Grey bar at low opacity; its vertical padding roughly matches a real row's height.
    Box(
        Modifier
            .padding(vertical = 14.dp)
            .fillMaxWidth()
            .height(18.dp)
            .background(TextSecondary.copy(alpha = 0.15f))
    )
}

@Composable
private fun ThinDivider() {
    // The 45 dp start inset equals the icon box width in DeviceRow, so dividers line up with the
    // text column rather than the icons.
    Divider(
        modifier = Modifier.padding(start = 45.dp, end = 10.dp),
        thickness = 0.5.dp,
        color = DividerColor
    )
}

@Composable
private fun DeviceRow(
    color: Color,
    title: String,
    subtitle: String,
    isCurrent: Boolean,
    onRevoke: (() -> Unit)?
) {
    // Rows are at least 56 dp tall so short subtitles keep a steady rhythm.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 56.dp)
            .padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Fixed-width icon column that ThinDivider's inset is aligned to.
        Box(
            modifier = Modifier.width(45.dp),
            contentAlignment = Alignment.Center
        ) {
            Icon(imageVector = Icons.Filled.Devices, contentDescription = null, tint = color)
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // The current device gets a suffix appended to its name; long names ellipsize on one
            // line.
            Text(
                text = if (isCurrent) "$title（本机）" else title,
                color = TextPrimary,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            Spacer(modifier = Modifier.height(2.dp))
            // The subtitle has no line limit, so long IP or time text wraps instead of being cut.
            Text(
                text = subtitle,
                color = TextSecondary,
                fontSize = 12.sp,
                overflow = TextOverflow.Ellipsis
            )
        }
        // The revoke text appears only when a callback was given, which DeviceLoginPage withholds
        // for the current device.
        if (onRevoke != null) {
            Text(
                text = "退出",
                color = Danger,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier
                    .padding(start = 10.dp, end = 6.dp)
                    .noRippleClick { onRevoke() }
            )
        }
    }
}

@Composable
private fun TextBasicAction(text: String, color: Color = LocalAccentColor.current, onClick: () -> Unit) {
    // Plain clickable text used for retry and login actions; its color defaults to the theme
    // accent.
    Text(
        text = text,
        color = color,
        fontSize = 14.sp,
        fontWeight = FontWeight.Medium,
        modifier = Modifier
            .padding(top = 6.dp, bottom = 10.dp)
            .noRippleClick { onClick() }
    )
}

/**
 * Missing, blank, "-" and unparseable values all map to Long.MIN_VALUE, so in the descending sort
 * they fall after any real time.
 */
private fun lastSeenMillis(d: DeviceWithSessions): Long {
    val raw = d.last_seen_at ?: return Long.MIN_VALUE
    if (raw.isBlank() || raw == "-") return Long.MIN_VALUE
    return parseUtcInstant(raw)?.toEpochMilli() ?: Long.MIN_VALUE
}

private fun utcToLocalText(raw: String): String {
    // Blank or "-" input gives "-", and text that cannot be parsed is returned as-is, so the
    // subtitle never loses the server's value.
    if (raw.isBlank() || raw == "-") return "-"
    val instant = parseUtcInstant(raw) ?: return raw
    // Formatted in the device's current zone; for example, midnight UTC shows as 08:00:00 in a
    // UTC+8 zone.
    val dtf = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    return instant.atZone(ZoneId.systemDefault()).format(dtf)
}

/**
 * Tries stricter ISO forms first: Instant for a trailing Z, then OffsetDateTime for an explicit
 * offset, then ZonedDateTime for a region zone, before falling back to zone-less patterns read as
 * UTC.
 */
private fun parseUtcInstant(raw: String): java.time.Instant? {
    return runCatching { java.time.Instant.parse(raw) }
        .getOrElse {
            runCatching { java.time.OffsetDateTime.parse(raw).toInstant() }
                .getOrElse {
                    runCatching { java.time.ZonedDateTime.parse(raw).toInstant() }
                        .getOrElse {
                            // Zone-less timestamps are treated as UTC
                            val patterns = listOf(
                                "yyyy-MM-dd HH:mm:ss",
                                "yyyy-MM-dd'T'HH:mm:ss",
                                "yyyy-MM-dd'T'HH:mm:ss.SSS"
                            )
                            // The first matching pattern wins. Only the last pattern takes
                            // fractional seconds, and only with exactly three digits after a T, so
                            // a space-separated value with a fraction matches none.
                            for (p in patterns) {
                                val dtf = DateTimeFormatter.ofPattern(p, Locale.getDefault())
                                try {
                                    // A zone-less value is pinned to UTC and not to the device
                                    // zone, so display conversion shifts it exactly once.
                                    return LocalDateTime.parse(raw, dtf).toInstant(ZoneOffset.UTC)
                                } catch (_: DateTimeParseException) {
                                    // try next
                                }
                            }
                            // Null tells callers to use their own fallback: MIN_VALUE for sorting
                            // and the raw text for display.
                            null
                        }
                }
        }
}
