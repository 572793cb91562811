/*
 * Callback that forwards a new UI scale to the view model as pending.
 */
package com.dormerex.NewTuner.ui.settings

/**
 * UI 大小变化处理器。
 */
class UiScaleChangeHandler(
    private val viewModel: SettingsViewModel
) : (Float) -> Unit {
    override fun invoke(newValue: Float) {
        viewModel.updatePendingUiScale(newValue)
    }
}
