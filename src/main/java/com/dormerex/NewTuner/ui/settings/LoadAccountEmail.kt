/*
 * Reads the stored email through a TokenStore built on the application. Any Throwable, a null
 * record or a blank email yields an empty string.
 */
package com.dormerex.NewTuner.ui.settings

import android.app.Application
import com.dormerex.NewTuner.data.auth.TokenStore

/** 读取账号邮箱；读取失败或为空白时返回空串。 */
private suspend fun loadAccountEmail(model: DeleteAccountViewModel): String {
    return try {
        val store = TokenStore(model.getApplication<Application>())
        val email = store.read()?.email
        if (!email.isNullOrBlank()) email else ""
    } catch (_: Throwable) {
        ""
    }
}
