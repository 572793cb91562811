/*
 * Runs the WeChat unbind through the view model, where null means success, so it shows a toast and
 * closes the dialog; otherwise it shows the returned error and leaves the dialog open.
 */
package com.dormerex.NewTuner.ui.settings

class WechatUnbindHandler(
    private val vm: MemberDetailViewModel,
    private val context: android.content.Context,
    private val showWechatUnbindDialog: androidx.compose.runtime.MutableState<Boolean>
) {
    suspend fun handle() {
        val err = vm.unbindWechat()
        if (err == null) {
            android.widget.Toast.makeText(context, "已解除绑定", android.widget.Toast.LENGTH_SHORT).show()
            showWechatUnbindDialog.value = false
        } else {
            android.widget.Toast.makeText(context, err, android.widget.Toast.LENGTH_SHORT).show()
        }
    }
}
