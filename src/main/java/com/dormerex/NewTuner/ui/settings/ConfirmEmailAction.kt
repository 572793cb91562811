/*
 * Submits an email rebind code and writes the outcome into Compose state, closing the editor on
 * success or storing the error text.
 */
package com.dormerex.NewTuner.ui.settings

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

internal suspend fun confirmEmailAction(
    vm: MemberDetailViewModel,
    code: String,
    context: Context,
    verifyingEmail: MutableState<Boolean>,
    showEditEmail: MutableState<Boolean>,
    codeError: MutableState<String>
) {
    // A null result means the rebind was confirmed.
    val err = vm.confirmEmailRebind(code)
    // The busy flag clears on both outcomes.
    verifyingEmail.value = false
    if (err == null) {
        showEditEmail.value = false
        Toast.makeText(context, "邮箱已更新", Toast.LENGTH_SHORT).show()
    } else {
        codeError.value = err
        Toast.makeText(context, err, Toast.LENGTH_SHORT).show()
    }
}
