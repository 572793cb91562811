/*
 * Unbinds the WeChat account on the server for the current session, returning null on success or a
 * user-facing message on failure. An atomic flag admits one unbind at a time, and the UI state's
 * busy and error fields are set at the start and cleared at the end. The bootstrap check and the
 * stored access token must both pass before the request; if either fails, the session is forced
 * out. On success the in-memory cache and UI state switch to unbound, and the status is fetched
 * again.
 */
package com.dormerex.NewTuner.ui.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.dormerex.NewTuner.core.DeviceId
import com.dormerex.NewTuner.data.remote.CloudBaseService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.util.concurrent.atomic.AtomicBoolean

class MemberDetailViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Cleared only in the finally block, by the call that set it.
     */
    private val wechatOpBusy = AtomicBoolean(false)

    suspend fun unbindWechat(): String? = withContext(Dispatchers.IO) {
        // When another call holds the flag, this returns before the try block, so the finally
        // block cannot clear the other call's flag or busy state.
        if (!wechatOpBusy.compareAndSet(false, true)) return@withContext "微信操作进行中，请稍后"
        _ui.value = _ui.value.copy(wechatActionBusy = true, wechatActionError = null)

        try {
            val app = getApplication<Application>()
            val deviceId = DeviceId.get(app)

            val bootstrapErr = maybeBootstrapByClockLead()
            if (bootstrapErr != null) {
                forceLogoutWithBackup(bootstrapErr)
                return@withContext bootstrapErr
            }

            // A failed read and a missing token both give an empty string, which is treated as
            // logged out.
            val access = runCatching { tokenStore.read() }.getOrNull()?.accessToken.orEmpty()
            if (access.isBlank()) {
                val msg = "未登录或登录已失效"
                forceLogoutWithBackup(msg)
                return@withContext msg
            }

            val resp = CloudBaseService.member.unbindWechat(authBearer = "Bearer $access", deviceId = deviceId)
            // A rejected request keeps the session and the bound state unchanged and only shows
            // the error.
            if (!resp.ok) {
                val msg = resp.message ?: "解绑失败"
                _ui.value = _ui.value.copy(wechatActionError = msg)
                return@withContext msg
            }

            // update the in-memory binding cache right away
            BindingMemCache.updateWechat(false)
            _ui.value = _ui.value.copy(wechatBound = false, wechatActionError = null)

            // mark member info for refresh; failures here are ignored
            runCatching { setMemberNeedsRefresh(true) }

            // re-check the binding status from the server
            refreshWechatBindStatus(force = true)

            return@withContext null
        } catch (t: Throwable) {
            // Network failures and other errors get the same mapped message; only a 401 or 403
            // forces logout.
            val msg = if (isNetworkUnreachable(t)) {
                mapThrowableToUserMessage(t)
            } else if (isAuth401or403(t)) {
                forceLogoutWithBackup("微信解绑认证失败")
                "认证失败，请重新登录"
            } else {
                mapThrowableToUserMessage(t)
            }
            _ui.value = _ui.value.copy(wechatActionError = msg)
            return@withContext msg
        } finally {
            // Runs on every exit from the try block, including the early returns.
            _ui.value = _ui.value.copy(wechatActionBusy = false)
            wechatOpBusy.set(false)
        }
    }

}
