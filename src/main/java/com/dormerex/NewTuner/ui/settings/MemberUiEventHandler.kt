/*
 * Waits two Compose frames, then for RequireRelogin shows the event's toast, logs an info entry
 * and invokes the re-login callback.
 */
package com.dormerex.NewTuner.ui.settings

import android.widget.Toast

import androidx.compose.runtime.withFrameNanos

import com.dormerex.NewTuner.logging.AppLog

class MemberUiEventHandler(
    private val context: android.content.Context,
    private val onRequireReLogin: () -> Unit
) {
    suspend fun handle(ev: MemberUiEvent) {
        // Wait two frames before reacting to the event
        withFrameNanos { }
        // withFrameNanos needs a MonotonicFrameClock in the coroutine context, such as the one
        // Compose effect scopes provide.
        withFrameNanos { }
        when (ev) {
            is MemberUiEvent.RequireRelogin -> {
                Toast.makeText(
                    context,
                    ev.toastText,
                    Toast.LENGTH_SHORT
                ).show()
                AppLog.info("MemberDetailPage", opts = AppLog.Opts()) { "md_ui_require_relogin" }
                onRequireReLogin()
            }
        }
    }
}
