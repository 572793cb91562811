/*
 * Runs the QQ unbind through the view model, where a null result means success, so it shows a
 * toast and closes the unbind dialog.
 */
package com.dormerex.NewTuner.ui.settings

class QqUnbindHandler(
    private val vm: MemberDetailViewModel,
    private val context: android.content.Context,
    private val showQqUnbindDialog: androidx.compose.runtime.MutableState<Boolean>
) {
    suspend fun handle() {
        val err = vm.unbindQq()
        if (err == null) {
            android.widget.Toast.makeText(context, "已解除绑定", android.widget.Toast.LENGTH_SHORT).show()
            showQqUnbindDialog.value = false
        } else {
            // On failure the dialog stays open and the message returned by the view model is
            // shown.
            android.widget.Toast.makeText(context, err, android.widget.Toast.LENGTH_SHORT).show()
        }
    }
}
