/*
 * Backs a settings screen that lists the devices signed into the current account and lets the user
 * sign one of them out. refresh and revokeDevice each read the saved access token and call the
 * member service on the IO dispatcher. On a 401 or 403 they go through tryRefreshTokenOnce and
 * retry once with the new token. refresh puts a whole new DeviceLoginUiState into ui, while
 * revokeDevice hands an ok/message pair to its caller. When no usable login remains,
 * forceLogoutAndNavigate clears local data and emits a ForceReLogin event. Network failures stay
 * off that path and are reported as offline.
 */
package com.dormerex.NewTuner.ui.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dormerex.NewTuner.core.DeviceId
import com.dormerex.NewTuner.data.auth.AuthCleanup
import com.dormerex.NewTuner.data.auth.BackupPref
import com.dormerex.NewTuner.data.auth.TokenStore
import com.dormerex.NewTuner.data.getAppDataStore
import com.dormerex.NewTuner.data.remote.CloudBaseService
import com.dormerex.NewTuner.data.remote.RefreshTokenReq
import com.dormerex.NewTuner.data.remote.member.RevokeDeviceReq
import java.io.IOException
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SSLHandshakeException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException

/**
 * 已登录设备列表：拉取设备与踢下线。
 */
class DeviceLoginViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Each refresh result replaces this state as a whole, so any field a result does not set falls
     * back to the DeviceLoginUiState default rather than keeping its previous value.
     */
    private val _ui = MutableStateFlow(DeviceLoginUiState())
    val ui: StateFlow<DeviceLoginUiState> = _ui

    /**
     * One slot of extra buffer lets tryEmit hand over an event without suspending while a
     * collector is busy. With no replay, a collector that subscribes later does not receive
     * earlier events.
     */
    private val _events = MutableSharedFlow<DeviceLoginEvent>(extraBufferCapacity = 1)
    val events: SharedFlow<DeviceLoginEvent> = _events

    /** refresh 防并发（连点只生效一次） */
    private val busy = AtomicBoolean(false)
    /** 跳转登录清理去重（只执行一次） */
    private val logoutBusy = AtomicBoolean(false)

    /** 懒初始化 */
    private val tokenStore: TokenStore by lazy(LazyThreadSafetyMode.NONE) { TokenStore(getApplication()) }
    /** 清理时需备份的全部字段 */
    private val backupFields: Set<BackupPref> = BackupPref.entries.toSet()

    /**
     * Shared by every auth-failure branch of refresh and revokeDevice. The reason string is only
     * carried inside the emitted event.
     */
    private suspend fun forceLogoutAndNavigate(ctx: Application, reason: String) {
        // logoutBusy is never cleared in this class, so the cleanup and the event happen at most
        // once per ViewModel instance, even if refresh and revokeDevice both hit an auth failure.
        if (!logoutBusy.compareAndSet(false, true)) return
        // 清理本地登录数据（带备份字段），失败也照常通知跳转登录
        runCatching { AuthCleanup.clearAllWithBackup(ctx, ctx.getAppDataStore(), backupFields) }
        // Emitted after the cleanup attempt whatever its outcome, because runCatching swallows any
        // failure from clearAllWithBackup.
        _events.tryEmit(DeviceLoginEvent.ForceReLogin(reason))
    }

    /** 判定是否为"离线/网络类异常"（非协程取消场景） */
    private fun isOfflineThrowable(t: Throwable): Boolean =
        t is UnknownHostException ||
        t is ConnectException ||
        t is SocketTimeoutException ||
        t is SSLHandshakeException ||
        t is IOException

    /** 是否为 HTTP 401/403 */
    private fun isAuth401or403(t: Throwable): Boolean =
        (t as? HttpException)?.code() == 401 || (t as? HttpException)?.code() == 403

    /** 401/403 场景下尝试使用 refresh_token 刷新，成功则由调用方用新 token 重试一次 */
    private suspend fun tryRefreshTokenOnce(ctx: Application): RefreshResult {
        // A failed read and an empty store both give FAIL, which callers treat as a lost login
        // rather than as being offline.
        val tokens = runCatching { tokenStore.read() }.getOrNull() ?: return RefreshResult.FAIL
        // A blank refresh token counts as missing, so no request is sent and the result is FAIL.
        val rType = tokens.refreshToken?.takeIf { it.isNotBlank() } ?: return RefreshResult.FAIL
        return try {
            val deviceId = DeviceId.get(ctx)
            // Any exception thrown between this call and the save below lands in the catch at the
            // end. For example, if the local sub is null and the response sub is "x", "x" is
            // saved; if both are null, the empty string is saved.
            val resp = CloudBaseService.member.refreshToken(
                RefreshTokenReq(refresh_token = rType),
                deviceId
            )
            // 优先沿用本地 sub，再退到响应 sub；响应未带新 refresh_token 时沿用旧的。
            tokenStore.save(
                TokenStore.Tokens(
                    sub = tokens.sub ?: resp.sub ?: "",
                    accessToken = resp.access_token,
                    refreshToken = resp.refresh_token ?: rType,
                    tokenType = "Bearer",
                    expiresIn = resp.expires_in.toLong(),
                    username = tokens.username,
                    email = tokens.email,
                    phone = tokens.phone
                )
            )
            // Reading the store back after saving confirms it really holds a non-blank access
            // token. Callers still read the token again themselves before retrying.
            val newToken = runCatching { tokenStore.read()?.accessToken }.getOrNull()
            if (newToken.isNullOrBlank()) RefreshResult.FAIL else RefreshResult.OK
        } catch (e: Throwable) {
            // Cancellation is rethrown so a cleared ViewModel scope stops the work instead of
            // turning it into OFFLINE or FAIL. An HTTP error from the refresh call, including 401
            // or 403, is not an IOException and so yields FAIL.
            if (e is CancellationException) throw e
            // 非协程取消才可能被捕获为离线；若确为刷新请求侧错误（401/403等）仍作为 FAIL
            if (isOfflineThrowable(e)) RefreshResult.OFFLINE else RefreshResult.FAIL
        }
    }

    /** 手动重试：从离线态恢复最轻量入口（= 重新拉取） */
    fun retry(): Boolean { refresh(); return true }

    /**
     * Loads the device list. busy drops any call made while a load is still running. The flag is
     * released in finally, so a later call can start again.
     */
    fun refresh() {
        if (!busy.compareAndSet(false, true)) return
        // 离线态重试不置 loading
        val isOfflineRetry = _ui.value.errorKind == DeviceLoginErrorKind.OFFLINE
        if (!isOfflineRetry) {
            _ui.value = _ui.value.copy(loading = true)
        }
        // Runs on the ViewModel scope so the work is cancelled along with the ViewModel. The
        // network part moves to Dispatchers.IO, and the state is written back once it returns.
        viewModelScope.launch {
            try {
                val result: DeviceLoginUiState = withContext(Dispatchers.IO) {
                    val ctx = getApplication<Application>()
                    val deviceId = DeviceId.get(ctx)
                    val token = runCatching { tokenStore.read()?.accessToken }.getOrNull()
                    // A missing or blank token is treated as signed out at once, without any
                    // network call.
                    if (token.isNullOrBlank()) {
                        forceLogoutAndNavigate(ctx, "本地无登录信息")
                        return@withContext DeviceLoginUiState(
                            loading = false,
                            error = "未登录或登录已失效，正在跳转登录…",
                            errorKind = DeviceLoginErrorKind.NEED_LOGIN
                        )
                    }
                    // The catch order matters. HttpException is caught first so that 401 and 403
                    // can take the refresh path. Everything else falls to the Throwable catch,
                    // where IOException and its subtypes become OFFLINE.
                    try {
                        val resp = CloudBaseService.member.getUserDevices(
                            authHeader = "Bearer $token",
                            deviceId = deviceId
                        )
                        // A response that arrives with ok set to false is shown as an error with
                        // the server's message and does not trigger a token refresh.
                        if (!resp.ok) {
                            val msg = resp.message ?: "拉取失败"
                            return@withContext DeviceLoginUiState(loading = false, error = msg, errorKind = DeviceLoginErrorKind.OTHER)
                        }
                        // When the server omits current_device_uuid, the local device id is used
                        // in its place. A missing list shows as empty.
                        return@withContext DeviceLoginUiState(
                            loading = false,
                            currentDeviceUuid = resp.current_device_uuid ?: deviceId,
                            devices = resp.devices ?: emptyList(),
                            error = null,
                            errorKind = DeviceLoginErrorKind.NONE
                        )
                    } catch (e: HttpException) {
                        // Example: a 500 ends here as "请求失败（500）" with kind OTHER. Only 401 and
                        // 403 go on to the token refresh.
                        if (e.code() != 401 && e.code() != 403) {
                            return@withContext DeviceLoginUiState(
                                loading = false,
                                error = "请求失败（${e.code()}）",
                                errorKind = DeviceLoginErrorKind.OTHER
                            )
                        }
                        // One refresh attempt decides the branch. OFFLINE keeps the session, FAIL
                        // signs out, and OK leads to exactly one retry.
                        when (tryRefreshTokenOnce(ctx)) {
                            // 刷新请求因网络不可达而失败：不等同于"未登录"，当作离线，切离线态
                            RefreshResult.OFFLINE ->
                                return@withContext DeviceLoginUiState(loading = false, error = null, errorKind = DeviceLoginErrorKind.OFFLINE)
                            RefreshResult.FAIL -> {
                                forceLogoutAndNavigate(ctx, "刷新登录态失败")
                                return@withContext DeviceLoginUiState(
                                    loading = false, error = "登录已失效，正在跳转登录…", errorKind = DeviceLoginErrorKind.NEED_LOGIN
                                )
                            }
                            RefreshResult.OK -> {
                                // The token is read again from the store rather than taken from
                                // the refresh call, so the retry uses what was actually saved.
                                val newToken = runCatching { tokenStore.read()?.accessToken }.getOrNull()
                                if (newToken.isNullOrBlank()) {
                                    forceLogoutAndNavigate(ctx, "刷新后仍无登录信息")
                                    return@withContext DeviceLoginUiState(
                                        loading = false,
                                        error = "登录已失效，正在跳转登录…",
                                        errorKind = DeviceLoginErrorKind.NEED_LOGIN
                                    )
                                }
                                // The retry mirrors the first request. A second 401 or 403 signs
                                // out instead of refreshing again, so each call makes at most one
                                // refresh.
                                try {
                                    val retry = CloudBaseService.member.getUserDevices(
                                        authHeader = "Bearer $newToken",
                                        deviceId = deviceId
                                    )
                                    if (!retry.ok) {
                                        return@withContext DeviceLoginUiState(loading = false, error = retry.message ?: "拉取失败", errorKind = DeviceLoginErrorKind.OTHER)
                                    }
                                    return@withContext DeviceLoginUiState(
                                        loading = false,
                                        currentDeviceUuid = retry.current_device_uuid ?: deviceId,
                                        devices = retry.devices ?: emptyList(),
                                        error = null,
                                        errorKind = DeviceLoginErrorKind.NONE
                                    )
                                } catch (e2: HttpException) {
                                    if (e2.code() != 401 && e2.code() != 403) {
                                        return@withContext DeviceLoginUiState(
                                            loading = false,
                                            error = "请求失败（${e2.code()}）",
                                            errorKind = DeviceLoginErrorKind.OTHER
                                        )
                                    }
                                    forceLogoutAndNavigate(ctx, "认证失败")
                                    return@withContext DeviceLoginUiState(
                                        loading = false,
                                        error = "登录已失效，正在跳转登录…",
                                        errorKind = DeviceLoginErrorKind.NEED_LOGIN
                                    )
                                } catch (e2: Throwable) {
                                    // Non-HTTP errors from the retry are split the same way as in
                                    // the outer catch: IOException and its subtypes become
                                    // OFFLINE, and anything else becomes OTHER with its message.
                                    if (isOfflineThrowable(e2)) return@withContext DeviceLoginUiState(loading = false, error = null, errorKind = DeviceLoginErrorKind.OFFLINE)
                                    return@withContext DeviceLoginUiState(loading = false, error = e2.message ?: "请求失败", errorKind = DeviceLoginErrorKind.OTHER)
                                }
                            }
                        }
                    } catch (e: Throwable) {
                        // 网络错误：不误判为未登录，进入离线提示态
                        if (isOfflineThrowable(e)) {
                            // Offline results carry no error text. errorKind alone marks them, and
                            // the next refresh checks it to decide whether to skip the loading
                            // flag.
                            return@withContext DeviceLoginUiState(loading = false, error = null, errorKind = DeviceLoginErrorKind.OFFLINE)
                        }
                        return@withContext DeviceLoginUiState(loading = false, error = e.message ?: "请求失败", errorKind = DeviceLoginErrorKind.OTHER)
                    }
                }
                // Written back on the scope's main dispatcher after the IO block. This is the only
                // place a load result reaches ui.
                _ui.value = result
            } finally {
                // Released in finally so that an exception or cancellation cannot leave refresh
                // blocked for good.
                busy.set(false)
            }
        }
    }

    /**
     * Signs out another device by its uuid. Auth handling follows refresh step by step, but the
     * outcome goes to onDone as an ok flag and a message instead of into ui.
     */
    fun revokeDevice(
        targetDeviceUuid: String,
        onDone: (ok: Boolean, message: String?) -> Unit
    ) {
        viewModelScope.launch {
            // The pair is (ok, message). The message is null only on success; every failure branch
            // supplies text, using a fallback when the server or exception gives none.
            val (ok, msg) = withContext(Dispatchers.IO) {
                val ctx = getApplication<Application>()
                val deviceId = DeviceId.get(ctx)
                val token = runCatching { tokenStore.read()?.accessToken }.getOrNull()
                if (token.isNullOrBlank()) {
                    forceLogoutAndNavigate(ctx, "本地无登录信息")
                    return@withContext false to "未登录或登录已失效，正在跳转登录…"
                }
                try {
                    val resp = CloudBaseService.member.revokeDevice(
                        authHeader = "Bearer $token",
                        deviceId = deviceId,
                        body = RevokeDeviceReq(device_uuid = targetDeviceUuid)
                    )
                    // When the server answers with ok set to false, its message is passed on, or
                    // "退出失败" when it gives none.
                    if (!resp.ok) return@withContext false to (resp.message ?: "退出失败")
                    return@withContext true to null
                } catch (e: HttpException) {
                    if (e.code() != 401 && e.code() != 403) {
                        return@withContext false to "请求失败（${e.code()}）"
                    }
                    // Unlike refresh, an unreachable refresh endpoint gives onDone a network hint
                    // and leaves the login data untouched.
                    when (tryRefreshTokenOnce(ctx)) {
                        // 刷新请求因网络不可达而失败：提示检查网络，而非误判为未登录并清登录态
                        RefreshResult.OFFLINE -> return@withContext false to "请检查网络连接"
                        RefreshResult.FAIL -> {
                            forceLogoutAndNavigate(ctx, "刷新登录态失败")
                            return@withContext false to "登录已失效，正在跳转登录…"
                        }
                        RefreshResult.OK -> {
                            val newToken = runCatching { tokenStore.read()?.accessToken }.getOrNull()
                            if (newToken.isNullOrBlank()) {
                                forceLogoutAndNavigate(ctx, "刷新后仍无登录信息")
                                return@withContext false to "登录已失效，正在跳转登录…"
                            }
                            try {
                                val retry = CloudBaseService.member.revokeDevice(
                                    authHeader = "Bearer $newToken",
                                    deviceId = deviceId,
                                    body = RevokeDeviceReq(device_uuid = targetDeviceUuid)
                                )
                                if (!retry.ok) return@withContext false to (retry.message ?: "退出失败")
                                return@withContext true to null
                            } catch (e2: HttpException) {
                                // A second 401 or 403 after a fresh token ends in sign-out, with
                                // no further refresh attempt.
                                if (e2.code() != 401 && e2.code() != 403) {
                                    return@withContext false to "请求失败（${e2.code()}）"
                                }
                                forceLogoutAndNavigate(ctx, "认证失败")
                                return@withContext false to "登录已失效，正在跳转登录…"
                            } catch (e2: Throwable) {
                                if (isOfflineThrowable(e2)) return@withContext false to "请检查网络连接"
                                return@withContext false to (e2.message ?: "请求失败")
                            }
                        }
                    }
                } catch (e: Throwable) {
                    if (isOfflineThrowable(e)) return@withContext false to "请检查网络连接"
                    return@withContext false to (e.message ?: "请求失败")
                }
            }
            // Called after the IO block returns, back on the ViewModel scope's main dispatcher.
            onDone(ok, msg)
            // On success the list is reloaded so the revoked device drops out of it. This reload
            // goes through busy, so it is skipped if a load is already running.
            if (ok) refresh()
        }
    }
}
