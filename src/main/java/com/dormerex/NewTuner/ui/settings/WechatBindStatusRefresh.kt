/*
 * Loads the WeChat bind status for refreshWechatBindStatus in three steps: clock-lead check, token
 * read, then the server query. It returns (bound, error), where a null bound means unknown. A
 * clock-lead message, a missing token or a 401/403 also forces a logout.
 */
package com.dormerex.NewTuner.ui.settings

import android.app.Application

import com.dormerex.NewTuner.core.DeviceId
import com.dormerex.NewTuner.data.remote.CloudBaseService
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun MemberDetailViewModel.loadWechatBindStatus(): Pair<Boolean?, String?> {
    val application = getApplication<Application>()
    val deviceId = DeviceId.get(application)

    val driftMsg = maybeBootstrapByClockLead()
    if (driftMsg != null) {
        forceLogoutWithBackup(driftMsg)
            return null to driftMsg
        }

    // A failed token read counts as not logged in
    val tokens = runCatching { tokenStore.read() }.getOrNull()
        val access = tokens?.accessToken

        if (access.isNullOrBlank()) {
        val msg = "未登录或登录已失效"
        forceLogoutWithBackup(msg)
            return null to msg
        }

    return runCatching {
        val resp = CloudBaseService.member.getWechatBindStatus(
                "Bearer $access",
                deviceId
            )
            // ok = false keeps the session and returns the server message, or a generic
            // query-failed text.
            if (resp.ok) resp.bound to null else null to (resp.message ?: "查询失败")
        }.getOrElse { e ->
            if (e is CancellationException) throw e
            val isNetwork = isNetworkUnreachable(e)
            // Auth rejection is considered only for non-network failures; any other failure
            // becomes a message without logging out.
            if (!isNetwork && isAuth401or403(e)) {
                forceLogoutWithBackup("微信状态查询认证失败")
                return null to "认证失败，请重新登录"
            }
            null to mapThrowableToUserMessage(e)
        }
    }
