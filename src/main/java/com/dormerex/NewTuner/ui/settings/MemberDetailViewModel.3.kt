/*
 * Binds a WeChat account to the signed-in member with an authorization code, running on the IO
 * dispatcher. An AtomicBoolean gate rejects overlapping calls, and the UI state's loading flag and
 * message are updated around the request. The call returns null on success or a user-facing
 * message otherwise, and some failures force a logout first.
 */
package com.dormerex.NewTuner.ui.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.dormerex.NewTuner.core.DeviceId
import com.dormerex.NewTuner.data.remote.CloudBaseService
import com.dormerex.NewTuner.data.remote.member.WechatBindReq
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MemberDetailViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Taken by compareAndSet on entry and released in finally, so every call that gets past the
     * gate frees it.
     */
    private val wechatOpBusy = AtomicBoolean(false)

    // ✅ 微信绑定（加锁/loading；成功后强制刷新会员资料）
    suspend fun bindWechatWithCode(code: String): String? = withContext(Dispatchers.IO) {
        // A call made while another is running returns at once, without changing the loading flag
        // or releasing the gate.
        if (!wechatOpBusy.compareAndSet(false, true)) {
            return@withContext "微信操作进行中，请稍后"
        }
        _ui.value = _ui.value.copy(wechatBindLoading = true, msg = null)

        try {
            val app = getApplication<Application>()
            val deviceId = DeviceId.get(app)

            // ✅ 时钟超前检查：返回非空消息时强制登出
            val bootstrapMsg = maybeBootstrapByClockLead()
            if (bootstrapMsg != null) {
                forceLogoutWithBackup(bootstrapMsg)
                return@withContext bootstrapMsg
            }

            // A token read that throws is handled the same as a missing token.
            val tokens = runCatching { tokenStore.read() }.getOrNull()
            val access = tokens?.accessToken
            if (access.isNullOrBlank()) {
                val msg = "未登录或登录已失效"
                forceLogoutWithBackup(msg)
                return@withContext msg
            }

            val api = CloudBaseService.member
            val resp = api.bindWechat(
                authorization = "Bearer $access",
                deviceId = deviceId,
                req = WechatBindReq(code = code, platform = "android")
            )

            // A server refusal only shows the message and keeps the session.
            if (!resp.ok) {
                val msg = resp.message ?: "绑定失败"
                _ui.value = _ui.value.copy(msg = msg)
                return@withContext msg
            }

            // ✅ 本地立刻更新绑定缓存
            BindingMemCache.updateWechat(true)

            _ui.value = _ui.value.copy(wechatBound = true, msg = null)

            // ✅ 标记会员资料需刷新（异常忽略）
            runCatching { setMemberNeedsRefresh(true) }
            // ✅ 无论 setMemberNeedsRefresh 是否异常，都强制刷新一次
            refreshWechatBindStatus(force = true)

            null
        } catch (ce: CancellationException) {
            throw ce
        } catch (t: Throwable) {
            val userMsg = if (isNetworkUnreachable(t)) {
                mapThrowableToUserMessage(t)
            } else if (isAuth401or403(t)) {
                val msg = "微信绑定认证失败"
                forceLogoutWithBackup(msg)
                "认证失败，请重新登录"
            } else {
                mapThrowableToUserMessage(t)
            }
            _ui.value = _ui.value.copy(msg = userMsg)
            userMsg
        } finally {
            _ui.value = _ui.value.copy(wechatBindLoading = false)
            // Released after the loading flag is cleared.
            wechatOpBusy.set(false)
        }
    }

}
