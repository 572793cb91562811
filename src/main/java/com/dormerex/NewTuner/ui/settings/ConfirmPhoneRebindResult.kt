/*
 * Confirms an SMS-code phone rebind through the view model and clears verifyingPhone. On success
 * it hides the phone editor and shows a toast; on failure it stores the returned message in
 * smsCodeError and shows it as a toast.
 */
package com.dormerex.NewTuner.ui.settings

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

internal suspend fun confirmPhoneRebindResult(
    vm: MemberDetailViewModel,
    code: String,
    context: Context,
    verifyingPhone: MutableState<Boolean>,
    showEditPhone: MutableState<Boolean>,
    smsCodeError: MutableState<String?>,
) {
    // A null result means success; any non-null string is the error message.
    val err = vm.confirmPhoneRebind(code)
    verifyingPhone.value = false
    if (err == null) {
        showEditPhone.value = false
        Toast.makeText(context, "手机号已更新", Toast.LENGTH_SHORT).show()
    } else {
        smsCodeError.value = err
        Toast.makeText(context, err, Toast.LENGTH_SHORT).show()
    }
}
