/*
 * Builds the settings screen in Compose as a scrolling list of sections. Each row calls a
 * navigation callback, picks a value through the SettingsViewModel, or writes a switch preference
 * straight to the app DataStore. Switch rows read their state from DataStore flows built with
 * prefFlow, so a toggle writes storage and the switch redraws only when the new value is emitted
 * back. The confirmation dialogs (clear counters, transpose reminder, custom colour, restore
 * defaults) are driven by local remembered flags or by the model's ui state, and are drawn after
 * the list. A UI scale picker dialog and a pointer gesture gate for sliders are defined here too;
 * for each press the gate either leaves it alone, drags relative to the press point, or steps by a
 * fixed amount.
 */
package com.dormerex.NewTuner.ui.settings

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.appDataStore
import com.dormerex.NewTuner.ui.theme.CardBg
import com.dormerex.NewTuner.ui.theme.PageBg
import com.dormerex.NewTuner.ui.theme.TextPrimary
import com.dormerex.NewTuner.ui.theme.TextSecondary
import com.dormerex.NewTuner.ui.utils.PlainIconButton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.launch
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.unit.Dp
import kotlin.math.abs

/**
 * 滑条的按压与拖动门控：按下时置 pressed；按在轨道上（拇指以外）时，
 * 拖动超过 touch slop 后按相对位移换算数值，未拖动则按 step 向按下一侧步进。
 * 轨道 bounds 未知、按在轨道外或按在拇指上时，只在 Final 上等到全部抬起。
 */
private suspend fun PointerInputScope.pressScaleAndThumbDragGateNoJump(
    /** 按压状态回调，手势结束时恢复为 false。 */
    setPressed: (Boolean) -> Unit,
    trackBoundsInRootState: State<Rect?>,
    sliderOriginInRootState: State<Offset>,
    fractionState: State<Float>,
    isRtlState: State<Boolean>,
    currentValueState: State<Float>,
    min: Float,
    max: Float,
    applyRawState: State<(Float) -> Unit>,
    /** 轻点轨道（未拖动）时的步进量。 */
    step: Float,
    thumbHitRadius: Dp,
) = awaitEachGesture {
    // The Initial pass with requireUnconsumed = false lets the gate see the press before child
    // handlers, even when another handler has already consumed it.
    val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
    setPressed(true)
    // 无论手势如何结束，都须把 pressed 清零（用 try + finally 收尾）。
    try {
        val track = trackBoundsInRootState.value
        // Converts the local press position to root coordinates so it can be compared with the
        // track bounds, which are kept in root coordinates.
        val rootDown = sliderOriginInRootState.value + down.position
        if (track == null) {
            // 轨道 bounds 尚未测得：只等到全部抬起。
            var e = awaitPointerEvent(PointerEventPass.Final)
            // Waits on the Final pass and consumes nothing, so other handlers, including the
            // slider itself, keep handling this gesture. The loop ends once no pointer is pressed.
            while (e.changes.any { it.pressed }) {
                e = awaitPointerEvent(PointerEventPass.Final)
            }
            return@awaitEachGesture
        }
        // A press outside the track rectangle is left alone in the same way.
        if (!track.contains(rootDown)) {
            var e = awaitPointerEvent(PointerEventPass.Final)
            while (e.changes.any { it.pressed }) {
                e = awaitPointerEvent(PointerEventPass.Final)
            }
            return@awaitEachGesture
        }
        // Example (LTR): a track spanning 100..500 px with fraction 0.25 puts the thumb centre at
        // 100 + 400 × 0.25 = 200; under RTL the centre would be 500 − 100 = 400.
        val t = fractionState.value.coerceIn(0f, 1f)
        val ltrX =
            // 拇指中心 x：RTL 时从轨道右侧起算。
            if (isRtlState.value) {
                track.right - (track.right - track.left) * t
            } else {
                track.left + (track.right - track.left) * t
            }
        val yM = track.center.y
        val hr = thumbHitRadius
        val hp = hr.toPx()
        // A square of side 2 × thumbHitRadius around the thumb centre, on the track's vertical
        // middle. With a 24 px radius and the centre at 200, x from 176 to 224 counts as the
        // thumb.
        val thumbArea = Rect(ltrX - hp, yM - hp, ltrX + hp, yM + hp)
        if (thumbArea.contains(rootDown)) {
            // 按在拇指上：不消费，只等到全部抬起。
            var e = awaitPointerEvent(PointerEventPass.Final)
            while (e.changes.any { it.pressed }) {
                e = awaitPointerEvent(PointerEventPass.Final)
            }
            return@awaitEachGesture
        }
        // From here on the gate owns the gesture. Consuming the down keeps handlers on later
        // passes from treating it as their own press.
        down.consume()
        // 记录按下时的数值与位置，用于相对拖动。
        val v0 = currentValueState.value
        val x0 = rootDown.x
        // Clamped to at least 1 px so the dx / wTrack division below cannot divide by zero on a
        // collapsed track.
        val wTrack = (track.right - track.left).coerceAtLeast(1f)
        val slop = viewConfiguration.touchSlop
        var dragged = false
        while (true) {
            // Reading on the Initial pass lets each move be read and consumed before the slider's
            // own handling sees it.
            val e = awaitPointerEvent(PointerEventPass.Initial)
            // Follows the pointer that started the gesture, and falls back to the first change if
            // that id is absent from this event.
            val c = e.changes.firstOrNull { it.id == down.id } ?: e.changes.first()
            if (!c.pressed) {
                break
            }
            val nxR = sliderOriginInRootState.value + c.position
            val dx = nxR.x - x0
            // Once dx passes touch slop, the gesture stays a drag for the rest of the press, even
            // if the finger comes back.
            if (!dragged && abs(dx) > slop) {
                dragged = true
            }
            if (dragged) {
                val sign = if (isRtlState.value) -1f else 1f
                // The value moves relative to where it was at the press, not to the finger's
                // absolute position, so the thumb does not jump. Example: min 0.5, max 2.0 and v0
                // 1.1 give fraction 0.4; dx +80 px over a 400 px track adds 0.2, so 0.5 + 0.6 ×
                // 1.5 = 1.4 is applied. Under RTL the sign flips and 0.8 is applied.
                val f00 = ((v0 - min) / (max - min)).coerceIn(0f, 1f)
                val t1 = (f00 + sign * (dx / wTrack)).coerceIn(0f, 1f)
                applyRawState.value(min + t1 * (max - min))
            }
            // 按住期间消费本事件的全部变化。
            e.changes.forEach { it.consume() }
        }
        // A press released within touch slop counts as a tap and moves one step toward the side of
        // the thumb that was pressed.
        if (!dragged) {
            val rtl0 = isRtlState.value
            val beforeThumb = rootDown.x < ltrX
            // In LTR the side right of the thumb is higher; in RTL the left side is. Example: in
            // LTR with the thumb at x 200, a press at 300 gives +step, and under RTL the same
            // press gives −step.
            val lateralIsHigher =
                if (rtl0) {
                    beforeThumb
                } else {
                    !beforeThumb
                }
            val st =
                (if (lateralIsHigher) 1f else -1f) * step
            // Applied once per tap, computed from the value read at the press rather than from any
            // value applied during the gesture.
            applyRawState.value(v0 + st)
        }
    } finally {
        setPressed(false)
    }
}

/** Maps the app preferences through one of the project's preference collectors. */
private fun <T> Context.prefFlow(collector: (FlowCollector<T>) -> FlowCollector<Preferences>): Flow<T> =
    flow { appDataStore.data.collect(collector(this)) }

/**
 * The settings list: account, appearance (light/dark, accent colour or a custom hex colour, UI
 * scale, tuner style), tuner settings (notation, temperament, A4, transpose after a reminder,
 * damping, presets, keep screen on, landscape, high precision), reference tone (sound, engine,
 * pitch mode), counters, restore defaults, logs and about. Each entry opens its page through its
 * callback; the switches and pickers save at once. [onNavigateToGroups] leaves the settings (top
 * bar back, shown with [showBackButton]); [onOpenUiScaleDialog] opens the shell's UI scale picker.
 */
@Composable
fun SettingsListPage(
    model: SettingsViewModel,
    showTabBar: Boolean,
    onNavigateToNotation: () -> Unit,
    onNavigateToTemperament: () -> Unit,
    onNavigateToGroups: () -> Unit,
    onNavigateToTunerStyle: () -> Unit,
    onOpenUiScaleDialog: () -> Unit,
    onNavigateToLogs: () -> Unit,
    onNavigateToAbout: () -> Unit,
    onNavigateToAboutLegal: () -> Unit,
    onNavigateToLogin: () -> Unit,
    onNavigateToPresets: () -> Unit,
    onNavigateToMemberDetail: () -> Unit,
    showMemberLogoutButton: Boolean,
    showBackButton: Boolean,
    pageContentWidth: androidx.compose.ui.unit.Dp,
) {
    // Collected model state; each change in ui recomposes the rows that read it.
    val ui by model.ui.collectAsState()
    val context = LocalContext.current
    val appCtx = context.applicationContext
    val scope = rememberCoroutineScope()
    // Keying remember on the application context builds each preference flow once instead of on
    // every recomposition. The switch shows false until DataStore first emits.
    val keepScreenOn by remember(appCtx) { appCtx.prefFlow<Boolean> { KeepScreenOnCollector(it) } }.collectAsState(false)
    val landscape by remember(appCtx) { appCtx.prefFlow<Boolean> { LandscapeModeSwitchCollector(it) } }.collectAsState(false)
    val highPrecision by remember(appCtx) { appCtx.prefFlow<Boolean> { HighPrecisionModeCollector(it) } }.collectAsState(false)
    // Defaults to "login" until the preference is read; only the value "member" turns the account
    // row into the member detail entry.
    val accountTarget by remember(appCtx) { appCtx.prefFlow<String> { VipLockedClickCollector(it) } }.collectAsState("login")
    val showClearDialog = remember { mutableStateOf(false) }
    val showRestoreDialog = remember { mutableStateOf(false) }
    // Holds a picked transpose label until the reminder dialog is answered; null means no dialog
    // is shown.
    val pendingTranspose = remember { mutableStateOf<String?>(null) }
    val lazyState = rememberLazyListState()

    Column(Modifier.fillMaxSize().background(PageBg)) {
        if (showBackButton) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The back arrow leaves the settings through onNavigateToGroups.
                PlainIconButton(onClick = onNavigateToGroups, content = ComposableSingletonsSettingsListPage.backIcon)
                Text("设置", color = TextPrimary, style = MaterialTheme.typography.titleLarge)
            }
        }
        // weight(1f) gives the list the height left under the optional top bar. The width cap is
        // added only for a positive pageContentWidth, and navigation bar padding only when the tab
        // bar is shown.
        LazyColumn(
            state = lazyState,
            modifier = Modifier.fillMaxWidth().weight(1f).testTag("settings_list")
                .then(if (pageContentWidth > 0.dp) Modifier.widthIn(max = pageContentWidth) else Modifier)
                .then(if (showTabBar) Modifier.navigationBarsPadding() else Modifier),
        ) {
            item { SettingsSection("账号") }
            item {
                val member = accountTarget == "member"
                // The "已登录" value appears only for a member when showMemberLogoutButton is true. A
                // tap goes to member detail for a member and to login otherwise.
                SettingsRow(if (member) "会员详情" else "登录 / 注册", if (member && showMemberLogoutButton) "已登录" else null,
                    if (member) onNavigateToMemberDetail else onNavigateToLogin)
            }
            item { SettingsSection("外观") }
            item {
                SettingsRow("外观模式", null, null) {
                    DropdownSelector(ui.appearanceLabel, model.appearanceOptions, Modifier.widthIn(max = 150.dp), CardBg) {
                        model.setAppearance(it)
                    }
                }
            }
            item {
                Column(Modifier.padding(horizontal = 16.dp, vertical = 10.dp)) {
                    Text("主题色：" + ui.themeName, color = TextPrimary)
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp), modifier = Modifier.padding(top = 8.dp)) {
                        // Each palette entry is a name and colour pair. The swatch whose name
                        // equals ui.themeName gets a 3 dp ring, and tapping a swatch picks that
                        // preset by name.
                        items(THEME_PALETTE) { (name, color) ->
                            Box(
                                Modifier.size(32.dp).background(color, CircleShape)
                                    .then(if (name == ui.themeName) Modifier.border(3.dp, TextPrimary, CircleShape) else Modifier)
                                    .clickable { model.pickThemePreset(name) }.testTag("accent_" + name)
                            )
                        }
                        item {
                            // Counts as custom only when the theme name is "更多...". Only then does
                            // this swatch show the current accent with the thick ring.
                            val custom = ui.themeName == "更多..."
                            Box(
                                Modifier.size(32.dp).background(if (custom) ui.accentColor else CardBg, CircleShape)
                                    .border(if (custom) 3.dp else 1.dp, TextPrimary, CircleShape)
                                    .clickable { model.openThemeColorDialog() },
                                contentAlignment = Alignment.Center,
                            ) { Text("+", color = TextPrimary) }
                        }
                    }
                }
            }
            item { SettingsRow("界面缩放", ui.uiScaleLabel, onOpenUiScaleDialog) }
            item { SettingsRow("调音器样式", null, onNavigateToTunerStyle) }
            item { SettingsSection("调音") }
            item { SettingsRow("音名记法", ui.notationLabel, onNavigateToNotation) }
            item { SettingsRow("音律音分", ui.temperamentLabel, onNavigateToTemperament) }
            item { SettingsDropdownRow("标准音 A4", "${ui.a4Hz} Hz", model.a4Options) { model.setA4FromLabel(it) } }
            // Picking does not apply the transpose; the label waits in pendingTranspose for the
            // reminder dialog.
            item { SettingsDropdownRow("移调", "${ui.transposeLabel} / ${ui.transposeSemitones}", model.transposeOptions) { pendingTranspose.value = it } }
            item { SettingsDropdownRow("阻尼", ui.dampingLabel, model.dampingOptions) { model.onDampingChanged(it) } }
            item { SettingsRow("预设", null, onNavigateToPresets) }
            // The switch shows keepScreenOn from the flow, so it flips only after the write in
            // this coroutine reaches DataStore and is emitted back. The scope is tied to this
            // composition.
            item { SettingsSwitchRow("保持屏幕常亮", keepScreenOn, ui.accentColor) { scope.launch { setKeepScreenOn(appCtx, it) } } }
            item { SettingsSwitchRow("横屏模式", landscape, ui.accentColor) { scope.launch { setLandscapeMode(appCtx, it) } } }
            item { SettingsSwitchRow("高精度模式", highPrecision, ui.accentColor) { scope.launch { setHighPrecisionMode(appCtx, it) } } }
            item { SettingsSection("参考音") }
            item { SettingsDropdownRow("音色", ui.waveformLabel, model.waveformOptions) { model.setWaveform(it) } }
            item { SettingsDropdownRow("发声引擎", ui.refToneEngineLabel, model.refToneEngineOptions) { model.setRefToneEngine(it) } }
            item { SettingsDropdownRow("音高模式", ui.refPitchModeLabel, model.refPitchModeOptions) { model.setRefPitchMode(it) } }
            item { SettingsSection("其他") }
            // Only raises a local flag; the clear dialog below does the work.
            item { SettingsRow("清除计数器", null, { showClearDialog.value = true }) }
            item { SettingsRow("恢复默认设置", null, { showRestoreDialog.value = true }) }
            item { SettingsRow("调试日志", null, onNavigateToLogs) }
            item { SettingsRow("用户协议与隐私政策", null, onNavigateToAboutLegal) }
            item { SettingsRow("关于", null, onNavigateToAbout) }
        }
    }

    // Each clear action runs in scope and is handed the dialog flag; the close button only lowers
    // the flag.
    if (showClearDialog.value) {
        AlertDialog(
            onDismissRequest = { showClearDialog.value = false },
            title = ComposableSingletonsSettingsListPage.clearCountersTitle,
            text = ComposableSingletonsSettingsListPage.clearCountersDescription,
            confirmButton = {
                Column(horizontalAlignment = Alignment.End) {
                    TextButton({ scope.launch { clearMetronomeTimeMs(appCtx, showClearDialog) } }, content = ComposableSingletonsSettingsListPage.clearTimeCountText)
                    TextButton({ scope.launch { clearMetronomeBars(appCtx, showClearDialog) } }, content = ComposableSingletonsSettingsListPage.clearSectionCountText)
                    TextButton({ scope.launch { clearMetronomeCounters(appCtx, showClearDialog) } }, content = ComposableSingletonsSettingsListPage.clearAllCountersText)
                    TextButton({ showClearDialog.value = false }, content = ComposableSingletonsSettingsListPage.closeText)
                }
            },
        )
    }
    // Shown while a transpose label is pending. Confirming clears the label first and then applies
    // it; cancelling or dismissing drops the pick.
    pendingTranspose.value?.let { label ->
        AlertDialog(
            onDismissRequest = { pendingTranspose.value = null },
            title = ComposableSingletonsSettingsListPage.moveSettingsReminder,
            confirmButton = { TextButton({ pendingTranspose.value = null; model.setTransposeFromLabel(label) }, content = ComposableSingletonsSettingsListPage.understoodText) },
            dismissButton = { TextButton({ pendingTranspose.value = null }, content = ComposableSingletonsSettingsListPage.cancelButtonText) },
        )
    }
    // Shown while the model's ui.showThemeDialog is true.
    if (ui.showThemeDialog) {
        // Seeded from the current accent each time the dialog enters composition, because remember
        // without a key starts over once the dialog has left. On confirm, the text is passed
        // unparsed to pickThemeCustom.
        var hex by remember { mutableStateOf(ui.accentColor.toHex()) }
        AlertDialog(
            onDismissRequest = { model.closeThemeColorDialog() },
            title = { Text("自定义主题色") },
            text = { OutlinedTextField(hex, { hex = it }, singleLine = true, label = { Text("#AARRGGBB") }) },
            confirmButton = { TextButton({ model.pickThemeCustom(hex); model.closeThemeColorDialog() }, content = ComposableSingletonsSettingsListPage.confirmText) },
            dismissButton = { TextButton({ model.closeThemeColorDialog() }, content = ComposableSingletonsSettingsListPage.cancelText) },
        )
    }
    if (showRestoreDialog.value) {
        AlertDialog(
            onDismissRequest = { showRestoreDialog.value = false },
            title = ComposableSingletonsSettingsListPage.restoreSettingsTitle,
            text = ComposableSingletonsSettingsListPage.restoreSettingsDescription,
            confirmButton = {
                TextButton({
                    // The dialog closes at once, and the reset runs afterwards in scope.
                    showRestoreDialog.value = false
                    scope.launch {
                        // The welcome launch count survives, so the first-run screens do not come back.
                        appCtx.appDataStore.edit { resetWelcomeLaunchCount(it, it[PrefKeys.WELCOME_LAUNCH_COUNT]) }
                        // A SettingsUi built with its defaults supplies the default appearance
                        // label.
                        model.setAppearance(SettingsUi().appearanceLabel)
                        // Runs after the edit has finished, so the accent is reread from storage
                        // as the edit left it.
                        model.refreshAccentFromStorage()
                        model.clearUiScaleOverride()
                    }
                }, content = ComposableSingletonsSettingsListPage.restoreDefaultText)
            },
            dismissButton = { TextButton({ showRestoreDialog.value = false }, content = ComposableSingletonsSettingsListPage.cancelText) },
        )
    }
}

@Composable
private fun SettingsSection(title: String) {
    // A section heading in the secondary colour, with more space above than below to separate
    // groups.
    Text(title, color = TextSecondary, style = MaterialTheme.typography.labelLarge,
        modifier = Modifier.padding(start = 16.dp, top = 18.dp, bottom = 6.dp))
}

/** One list entry: [title], an optional [value] on the right, [trailing] content; tapping calls [onClick]. */
@Composable
private fun SettingsRow(title: String, value: String?, onClick: (() -> Unit)?, trailing: @Composable () -> Unit = {}) {
    Column {
        // The row is clickable only when onClick is given. Dropdown rows pass null, so taps reach
        // only the selector.
        Row(
            Modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The title takes the remaining width through weight(1f), which pushes the value text
            // and trailing content to the end of the row.
            Text(title, color = TextPrimary, modifier = Modifier.weight(1f))
            if (value != null) Text(value, color = TextSecondary)
            trailing()
        }
        // Every row ends with a thin inset divider, including the last row of a section.
        HorizontalDivider(Modifier.padding(horizontal = 16.dp), thickness = 0.5.dp, color = BrandDivider)
    }
}

/** A list entry whose [value] is picked from [options] with the [DropdownSelector]; a pick calls [onPick]. */
@Composable
private fun SettingsDropdownRow(title: String, value: String, options: List<String>, onPick: (String) -> Unit) {
    // Passes no value text and no click handler, so only the selector reacts to taps.
    SettingsRow(title, null, null) {
        DropdownSelector(value, options, Modifier.widthIn(max = 150.dp), CardBg, onPick)
    }
}

@Composable
private fun SettingsSwitchRow(title: String, checked: Boolean, accent: Color, onCheckedChange: (Boolean) -> Unit) {
    // A tap anywhere on the row sends the negated state through the same callback as the switch,
    // so both paths report the new value.
    SettingsRow(title, null, { onCheckedChange(!checked) }) {
        Switch(checked, onCheckedChange, colors = SwitchDefaults.colors(checkedTrackColor = accent))
    }
}

/**
 * The UI scale picker: a slider over [UI_SCALE_MIN]..[UI_SCALE_MAX] in 0.1 steps starting at
 * [selected]; moving it calls [onPreview]. "恢复默认" calls [onRestoreDefault] (drop the override),
 * "确定" hands the rounded pick to [onApply], "取消" calls [onDismiss]. [current] is the applied scale.
 */
@Composable
fun UiScalePickerDialog(
    accent: Color,
    current: Float,
    selected: Float,
    onPreview: (Float) -> Unit,
    onDismiss: () -> Unit,
    onRestoreDefault: () -> Unit,
    onApply: (Float) -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = ComposableSingletonsSettingsListPage.zoomTitleText,
        text = {
            Column {
                // Locale.US keeps the decimal point as '.' whatever the device locale; both
                // numbers show one decimal place.
                Text("当前 " + String.format(java.util.Locale.US, "%.1f", current) + "，选择 " +
                    String.format(java.util.Locale.US, "%.1f", selected), color = TextPrimary)
                // steps = 21 gives 23 stop positions, that is 22 equal intervals over the range.
                // Each moved value goes through clampRound01 before preview, and the thumb moves
                // only as the caller feeds it back into selected.
                Slider(
                    value = selected,
                    onValueChange = { onPreview(clampRound01(it)) },
                    valueRange = UI_SCALE_MIN..UI_SCALE_MAX,
                    steps = 21,
                    colors = SliderDefaults.colors(thumbColor = accent, activeTrackColor = accent),
                )
            }
        },
        confirmButton = {
            Row {
                TextButton(onRestoreDefault, content = ComposableSingletonsSettingsListPage.restoreDefaultDialogText)
                TextButton(onDismiss, content = ComposableSingletonsSettingsListPage.cancelDialogText)
                // Passes selected through clampRound01 again, so confirming sends the same kind of
                // value the preview received.
                TextButton({ onApply(clampRound01(selected)) }, content = ComposableSingletonsSettingsListPage.confirmText)
            }
        },
    )
}
