/*
 * Saves a trimmed nickname through the view model and writes the outcome into Compose state,
 * closing the editor on success or keeping it open with the error text.
 */
package com.dormerex.NewTuner.ui.settings

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

internal suspend fun updateNicknameAction(
    vm: MemberDetailViewModel,
    trimmed: String,
    context: Context,
    savingNick: MutableState<Boolean>,
    showEditNick: MutableState<Boolean>,
    nickError: MutableState<String>
) {
    val err = vm.updateNickname(trimmed)
    // Cleared on both outcomes.
    savingNick.value = false
    if (err == null) {
        showEditNick.value = false
        Toast.makeText(context, "已更新", Toast.LENGTH_SHORT).show()
    } else {
        nickError.value = err
        Toast.makeText(context, err, Toast.LENGTH_SHORT).show()
    }
}
