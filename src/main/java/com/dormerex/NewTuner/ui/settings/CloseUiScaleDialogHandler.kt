/*
 * Callback telling SettingsViewModel to close the UI scale dialog.
 */
package com.dormerex.NewTuner.ui.settings

/**
 * 关闭 UI 大小对话框处理器。
 */
class CloseUiScaleDialogHandler(
    private val viewModel: SettingsViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.closeUiScaleDialog()
    }
}
