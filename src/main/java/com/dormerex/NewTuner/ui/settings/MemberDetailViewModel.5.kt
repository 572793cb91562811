/*
 * Binds a QQ account to the signed-in member on the IO dispatcher. An atomic flag lets only one QQ
 * operation run at a time. The call marks the UI busy, checks the clock-lead condition and the
 * stored token, then sends the bind request. On success it updates the binding cache and UI and
 * forces a status refresh. It returns a user message on failure or null on success, and the
 * finally block clears the busy state and releases the flag.
 */
package com.dormerex.NewTuner.ui.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.dormerex.NewTuner.core.DeviceId
import com.dormerex.NewTuner.data.remote.CloudBaseService
import com.dormerex.NewTuner.data.remote.member.QqBindReq
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MemberDetailViewModel(app: Application) : AndroidViewModel(app) {

    // QQ 绑定/解绑并发保护 ===
    private val qqOpBusy = AtomicBoolean(false)

    // 绑定：401/403 即踢回；其它错误保持在线，仅提示错误信息；成功返回 null

    suspend fun bindQqWithAccessToken(accessToken: String, openId: String, unionId: String): String? =
        withContext(Dispatchers.IO) {
            // The flag is taken before the try, so a caller turned away here never reaches the
            // finally that would clear another call's flag.
            if (!qqOpBusy.compareAndSet(false, true)) return@withContext "QQ 操作进行中，请稍后"
            _ui.value = _ui.value.copy(busyMember = true, errorMessage = null)
            try {
                try {
                    val ctx = getApplication<Application>()
                    val deviceId = DeviceId.get(ctx)

                    // A non-null line forces a logout and becomes the returned message.
                    maybeBootstrapByClockLead()?.let { secondLine ->
                        forceLogoutWithBackup(secondLine)
                        return@withContext secondLine
                    }

                    // Read failures count as no token and lead to logout rather than to the catch
                    // below.
                    val token = try { tokenStore.read() } catch (_: Throwable) { null }?.accessToken
                    if (token.isNullOrBlank()) {
                        val msg = "未登录或登录已失效"
                        forceLogoutWithBackup(msg); return@withContext msg
                    }
                    val resp = CloudBaseService.member.bindQq("Bearer $token", deviceId,
                        body = QqBindReq(accessToken, openId, unionId))
                    if (!resp.ok) {
                        val msg = resp.message ?: "绑定失败"
                        _ui.value = _ui.value.copy(errorMessage = msg)
                        return@withContext msg
                    }
                    // 直接更新缓存与 UI（以服务端返回为准）
                    BindingMemCache.updateQq(true, _ui.value.qqAppId)
                    _ui.value = _ui.value.copy(qqBound = true, errorMessage = null)

                    // === 触发列表/状态刷新（本地化绑定后立刻刷新一次） ===
                    runCatching { setMemberNeedsRefresh(true) }
                    refreshQqBindStatus(force = true)           // 单独强拉一次 QQ 绑定状态

                } catch (t: Throwable) {
                    // Cancellation is rethrown so it propagates instead of becoming a user
                    // message.
                    if (t is CancellationException) throw t
                    // This check runs before the auth check, so a network failure never logs the
                    // user out.
                    if (isNetworkUnreachable(t)) {
                        val msg = mapThrowableToUserMessage(t)
                        _ui.value = _ui.value.copy(errorMessage = msg)
                        return@withContext msg
                    }
                    if (isAuth401or403(t)) {
                        forceLogoutWithBackup("QQ 绑定认证失败")
                        val msg = "认证失败，请重新登录"
                        _ui.value = _ui.value.copy(errorMessage = msg)
                        return@withContext msg
                    } else {
                        val msg = mapThrowableToUserMessage(t)
                        _ui.value = _ui.value.copy(errorMessage = msg)
                        return@withContext msg
                    }
                }

                // Only a completed bind reaches here.
                return@withContext null
            } finally {
                // This runs on every return after the flag was taken, including the error returns.
                _ui.value = _ui.value.copy(busyMember = false)
                qqOpBusy.set(false)
            }
        }
}
