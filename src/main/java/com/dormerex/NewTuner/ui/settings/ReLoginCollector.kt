/*
 * Handles collected DeviceLoginEvent values: ForceReLogin shows a short re-login toast, then calls
 * onRequireReLogin.
 */
package com.dormerex.NewTuner.ui.settings

/** 事件收集器：处理强制重登录。 */
private class ReLoginCollector(
    private val context: android.content.Context,
    private val onRequireReLogin: () -> Unit
) : kotlinx.coroutines.flow.FlowCollector<DeviceLoginEvent> {
    override suspend fun emit(value: DeviceLoginEvent) {
        // The when needs no else branch because the sealed class has only ForceReLogin, whose
        // reason goes unused.
        when (value) {
            is DeviceLoginEvent.ForceReLogin -> {
                android.widget.Toast.makeText(context, "请重新登录", android.widget.Toast.LENGTH_SHORT).show()
                onRequireReLogin()
            }
        }
    }
}
