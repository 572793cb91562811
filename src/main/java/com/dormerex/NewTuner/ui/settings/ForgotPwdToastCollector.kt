package com.dormerex.NewTuner.ui.settings

import android.content.Context
import android.widget.Toast

/** 收集忘记密码页的 UI 事件，将 Toast 事件以短时长显示。 */
internal fun forgotPwdToastCollector(context: Context): suspend (ForgotPwdUiEvent) -> Unit = { event ->
    when (event) {
        is ForgotPwdUiEvent.Toast -> Toast.makeText(context, event.message, Toast.LENGTH_SHORT).show()
    }
}
