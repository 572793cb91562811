/*
 * Forwards preloaded settings into the settings view model by delegating to its own applyPreloaded
 * method.
 */
package com.dormerex.NewTuner.ui.welcome

import com.dormerex.NewTuner.core.PreloadedSettings
import com.dormerex.NewTuner.ui.settings.SettingsViewModel

/**
 * 把预读到的设置写进 SettingsViewModel。
 */
internal fun applyPreloaded(vm: SettingsViewModel, s: PreloadedSettings) {
    vm.applyPreloaded(s)
}
