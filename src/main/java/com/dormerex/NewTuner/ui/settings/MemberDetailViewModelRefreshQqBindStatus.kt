/*
 * Queries the member service for the account's QQ binding and returns the bound flag, app id and
 * error message, where a non-null message marks failure. A clock check and a token check run
 * before the call, and either one failing, or an auth rejection, forces a logout.
 */
package com.dormerex.NewTuner.ui.settings

import android.app.Application
import kotlin.coroutines.cancellation.CancellationException
import com.dormerex.NewTuner.core.DeviceId
import com.dormerex.NewTuner.data.remote.CloudBaseService

/** 仅查询 QQ 绑定状态，不做账号信息刷新。 */
internal suspend fun MemberDetailViewModel.loadQqBindStatus(): Triple<Boolean?, String?, String?> {
    val app = getApplication<Application>()
    val deviceId = DeviceId.get(app)

    // A non-null message here ends the call before any token read.
    val clockMsg = maybeBootstrapByClockLead()
    if (clockMsg != null) {
        forceLogoutWithBackup(clockMsg)
        return Triple(null, null, clockMsg)
    }

    // 读取失败按未登录处理
    val tok = runCatching { tokenStore.read() }.getOrNull()
    val access = tok?.accessToken
    if (access.isNullOrBlank()) {
        forceLogoutWithBackup("未登录或登录已失效")
        return Triple(null, null, "未登录或登录已失效")
    }

    // onFailure rethrows cancellation so that runCatching does not swallow it.
    return runCatching {
        CloudBaseService.member.getQqBindStatus("Bearer $access", deviceId)
    }.fold(
        onSuccess = { body ->
            if (body.ok) {
                Triple(body.bound, body.app_id, null)
            } else {
                Triple(null, body.app_id, body.message ?: "查询失败")
            }
        },
        onFailure = { t ->
            if (t is CancellationException) throw t
            if (isNetworkUnreachable(t)) {
                // Network loss only returns a message and keeps the session.
                Triple(null, null, mapThrowableToUserMessage(t))
            } else if (isAuth401or403(t)) {
                forceLogoutWithBackup("QQ 状态查询认证失败")
                Triple(null, null, "认证失败，请重新登录")
            } else {
                Triple(null, null, mapThrowableToUserMessage(t))
            }
        }
    )
}
