/*
 * Hosts the three top-level tabs and sends every tab change through select. Leaving the settings
 * tab does not set navIndex directly: it launches exitSettingsToTab with the shared
 * SettingsExitController and the pending-tab state, and that call settles the switch. Any other
 * change sets navIndex at once. Orientation only decides placement. In portrait the page sits
 * above a bottom row of equal-width tabs; in landscape a centred tab column sits to the left of
 * the page. The same page lambda renders whichever tab navIndex holds in both layouts.
 */
package com.dormerex.NewTuner.ui.tuner

import android.content.res.Configuration
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Timer
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dormerex.NewTuner.data.appDataStore
import com.dormerex.NewTuner.ui.metronome.MetronomeScreen
import com.dormerex.NewTuner.ui.settings.SettingsExitController
import com.dormerex.NewTuner.ui.settings.SettingsSplitShell
import com.dormerex.NewTuner.ui.settings.SettingsViewModel
import com.dormerex.NewTuner.ui.theme.AccentColor
import com.dormerex.NewTuner.ui.theme.PageBg
import com.dormerex.NewTuner.ui.theme.TextSecondary
import kotlinx.coroutines.launch

/**
 * These indices follow the order of TABS below; select and the page switch compare navIndex
 * against them.
 */
private const val TAB_TUNER = 0
private const val TAB_METRONOME = 1
private const val TAB_SETTINGS = 2

/**
 * Labels and icons in tab order; an entry's position in this list is its TAB_ constant.
 */
private val TABS = listOf("调音器" to Icons.Filled.GraphicEq, "节拍器" to Icons.Filled.Timer, "设置" to Icons.Filled.Settings)

/**
 * 主界面：调音器 / 节拍器 / 设置三个 tab。竖屏时 tab 栏在底部，横屏时在左侧。
 * 离开设置 tab 时先经 [SettingsExitController] 询问设置页（可能有未保存的修改）。
 */
@Composable
fun TunerMainScreen(settingsVm: SettingsViewModel) {
    // rememberSaveable keeps the chosen tab across rotation, so turning the device does not jump
    // back to the tuner.
    val navIndex = rememberSaveable { mutableStateOf(TAB_TUNER) }
    // Starts null and is handed to exitSettingsToTab together with navIndex.
    val desiredTabAfterExit = remember { mutableStateOf<Int?>(null) }
    // One controller for this composition; both the settings shell and exitSettingsToTab get this
    // same instance.
    val exitController = remember { SettingsExitController() }
    // The exit coroutine runs in this composition's scope and is cancelled if TunerMainScreen
    // leaves composition.
    val scope = rememberCoroutineScope()
    // Only LEFT or NONE are used here, and NONE means the bottom tab row.
    val navSide = if (LocalConfiguration.current.orientation == Configuration.ORIENTATION_LANDSCAPE) NavSide.LEFT else NavSide.NONE

    fun select(idx: Int) {
        // Tapping the current tab does nothing, so a tap on settings while already on settings
        // never starts exit handling.
        if (idx == navIndex.value) return
        // Example: on settings (2), tapping tuner (0) launches the exit coroutine and navIndex
        // stays 2 for now. On tuner (0), tapping metronome (1) sets navIndex to 1 at once.
        if (navIndex.value == TAB_SETTINGS) {
            scope.launch { exitSettingsToTab(exitController, idx, desiredTabAfterExit, navIndex) }
        } else {
            navIndex.value = idx
        }
    }

    val page: @Composable (Modifier) -> Unit = { modifier ->
        Box(modifier, contentAlignment = Alignment.Center) {
            // The else branch covers TAB_SETTINGS. Its back action calls select(TAB_TUNER), so
            // leaving by back goes through the same exit check as a tab tap.
            when (navIndex.value) {
                TAB_TUNER -> TunerScreen(Modifier.fillMaxSize())
                // viewModel() is scoped to the nearest ViewModelStoreOwner, not to this branch, so
                // switching tabs does not clear the metronome's view model.
                TAB_METRONOME -> MetronomeScreen(viewModel())
                else -> SettingsSplitShell(vm = settingsVm, onNavigateBack = { select(TAB_TUNER) }, exitController = exitController, prefsDataStore = LocalContext.current.appDataStore)
            }
        }
    }

    // System-bar padding is applied once here, so both layouts and every page stay clear of the
    // bars.
    Box(Modifier.fillMaxSize().background(PageBg).statusBarsPadding().navigationBarsPadding()) {
        if (navSide == NavSide.NONE) {
            Column(Modifier.fillMaxSize()) {
                // weight(1f) gives the page all the height left over after the tab row is
                // measured.
                page(Modifier.weight(1f).fillMaxWidth())
                Row(Modifier.fillMaxWidth()) {
                    // Both layouts call select with the tab's index. The bottom row uses
                    // navItemTapHandler and the side column uses VerticalNavItemTapHandler.
                    TABS.forEachIndexed { i, (label, icon) ->
                        TabItem(label, icon, i == navIndex.value, BottomTabItemLayout.IconTopTextBottom,
                            Modifier.weight(1f).pointerInput(i, navItemTapHandler { select(i) }))
                    }
                }
            }
        } else {
            Row(Modifier.fillMaxSize()) {
                Column(Modifier.fillMaxHeight(), verticalArrangement = Arrangement.Center) {
                    TABS.forEachIndexed { i, (label, icon) ->
                        TabItem(label, icon, i == navIndex.value, BottomTabItemLayout.IconLeftTextRight,
                            Modifier.pointerInput(i, VerticalNavItemTapHandler { select(i) }))
                    }
                }
                // The page comes after the tab column in the Row, so it sits to the right of the
                // tabs and takes the remaining width.
                page(Modifier.weight(1f).fillMaxHeight())
            }
        }
    }
}

@Composable
private fun TabItem(label: String, icon: ImageVector, selected: Boolean, layout: BottomTabItemLayout, modifier: Modifier) {
    // The icon and the label share this colour, so the selected state tints both.
    val color = if (selected) AccentColor else TextSecondary
    val content: @Composable () -> Unit = {
        Icon(icon, contentDescription = null, tint = color, modifier = Modifier.size(24.dp))
        Spacer(Modifier.size(4.dp))
        Text(label, color = color)
    }
    // Column stacks the icon over the label for the bottom row; Row places them side by side for
    // the landscape column.
    when (layout) {
        BottomTabItemLayout.IconTopTextBottom ->
            Column(modifier.padding(vertical = 6.dp), horizontalAlignment = Alignment.CenterHorizontally) { content() }
        BottomTabItemLayout.IconLeftTextRight ->
            Row(modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) { content() }
    }
}
