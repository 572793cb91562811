/*
 * Adapts the register event flow to Android toasts, showing each Toast event's message briefly
 * through the stored context.
 */
package com.dormerex.NewTuner.ui.settings

import android.content.Context
import android.widget.Toast

import kotlinx.coroutines.flow.FlowCollector

/**
 * Toast 事件收集器：把 RegisterUiEvent.Toast 转为短时 Toast 显示。
 */
internal class ToastEventCollector(
    private val context: Context,
) : FlowCollector<RegisterUiEvent> {
    override suspend fun emit(event: RegisterUiEvent) {
        when (event) {
            is RegisterUiEvent.Toast -> Toast.makeText(context, event.message, Toast.LENGTH_SHORT).show()
        }
    }
}
