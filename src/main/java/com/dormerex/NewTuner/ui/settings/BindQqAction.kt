/*
 * Binds QQ through the view model with an auth result, toasts the outcome, and refreshes bind
 * status on success.
 */
package com.dormerex.NewTuner.ui.settings

import android.content.Context
import android.widget.Toast

import com.dormerex.NewTuner.ui.auth.qq.QqAuthResult

internal suspend fun bindQqAction(
    vm: MemberDetailViewModel,
    r: QqAuthResult,
    context: Context
) {
    // A null access token is sent as empty; a null err means success.
    val err = vm.bindQqWithAccessToken(r.accessToken.orEmpty(), r.openId, r.unionId)
    if (err == null) {
        Toast.makeText(context, "QQ 绑定成功", Toast.LENGTH_SHORT).show()
        vm.refreshQqBindStatus(true)
    } else {
        Toast.makeText(context, err, Toast.LENGTH_SHORT).show()
    }
}
