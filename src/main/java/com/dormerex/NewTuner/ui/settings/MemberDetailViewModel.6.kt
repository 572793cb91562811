/*
 * Unbinds QQ from the signed-in member account through the cloud member service, reflecting
 * progress and errors in the shared _ui state. An atomic flag stops calls from overlapping. A
 * clock check or a missing token forces logout before any network call. Success clears the binding
 * in the memory cache and the UI, then refreshes the bind status. Failures become user messages,
 * and only auth failures force logout.
 */
package com.dormerex.NewTuner.ui.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.dormerex.NewTuner.core.DeviceId
import com.dormerex.NewTuner.data.remote.CloudBaseService
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MemberDetailViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Set only by the compareAndSet below and cleared in the finally block, so a call made while
     * another runs returns the busy message without touching _ui.
     */
    private val qqOpBusy = AtomicBoolean(false)

    // Unbinds QQ from the current account; returns a user-facing message, or null on success.
    suspend fun unbindQq(): String? = withContext(Dispatchers.IO) {
        if (!qqOpBusy.compareAndSet(false, true)) return@withContext "QQ 操作进行中，请稍后"
        _ui.value = _ui.value.copy(qqBusy = true, error = null)
        try {
            try {
                val app = getApplication<Application>()
                val deviceId = DeviceId.get(app)
                // A non-null result serves as both the logout reason and the returned message.
                val boot = maybeBootstrapByClockLead()
                if (boot != null) {
                    forceLogoutWithBackup(boot)
                    return@withContext boot
                }
                // A failing token read is treated the same as a missing or blank token.
                val token = runCatching { getTokenStore().read() }.getOrNull()?.accessToken
                if (token.isNullOrBlank()) {
                    forceLogoutWithBackup("未登录或登录已失效")
                    return@withContext "未登录或登录已失效"
                }
                val resp = CloudBaseService.member.unbindQq("Bearer $token", deviceId)
                if (!resp.ok) {
                    val msg = resp.message ?: "解绑失败"
                    _ui.value = _ui.value.copy(error = msg)
                    return@withContext msg
                }
                BindingMemCache.updateQq(false, _ui.value.qqAppId)
                _ui.value = _ui.value.copy(
                    qqBound = false,
                    error = null
                )
                runCatching { setMemberNeedsRefresh(true) }
                refreshQqBindStatus(force = true)
                return@withContext null
            } catch (e: Throwable) {
                // Rethrown so coroutine cancellation is never turned into an error message.
                if (e is CancellationException) throw e
                if (isNetworkUnreachable(e)) {
                    val msg = mapThrowableToUserMessage(e)
                    _ui.value = _ui.value.copy(error = msg)
                    return@withContext msg
                }
                // Any non-network failure other than a 401 or 403 only shows a message and keeps
                // the session.
                if (!isAuth401or403(e)) {
                    val msg = mapThrowableToUserMessage(e)
                    _ui.value = _ui.value.copy(error = msg)
                    return@withContext msg
                }
                forceLogoutWithBackup("QQ 解绑认证失败")
                val msg = "认证失败，请重新登录"
                _ui.value = _ui.value.copy(error = msg)
                return@withContext msg
            }
        } finally {
            // Runs on every exit from the try, including early returns and rethrown cancellation,
            // so neither busy flag stays set.
            _ui.value = _ui.value.copy(qqBusy = false)
            qqOpBusy.set(false)
        }
    }

}
