/*
 * Shows a SettingsPresetsViewModel Toast event as a short Android toast carrying the event's
 * message.
 */
package com.dormerex.NewTuner.ui.settings

import android.content.Context
import android.widget.Toast

internal suspend fun handleSettingsPresetsUiEvent(
    context: Context,
    event: SettingsPresetsViewModel.UiEvent
) {
    when (event) {
        is SettingsPresetsViewModel.UiEvent.Toast ->
            Toast.makeText(context, event.msg, Toast.LENGTH_SHORT).show()
    }
}
