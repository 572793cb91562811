/*
 * Runs the delete-account screen's logic: on creation it loads the stored account email into
 * Compose state, and deleteDirect runs the deletion. The deletion goes through a clock-lead
 * bootstrap check, device-id lookup, auth-header build, the delete request and local data cleanup,
 * in that order, and stops at the first step that fails. Every failure is turned into a
 * user-facing text and sent once as a Toast event through a buffered channel. Every outcome of
 * deleteDirect resets loading to false, and only a fully successful run sets success to true.
 */
package com.dormerex.NewTuner.ui.settings

import android.app.Application
import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dormerex.NewTuner.core.DeviceId
import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.auth.TokenStore
import com.dormerex.NewTuner.data.getAppDataStore
import com.dormerex.NewTuner.data.remote.CloudBaseService
import com.dormerex.NewTuner.data.remote.member.MemberApi
import com.dormerex.NewTuner.domain.bootstrap.MemberPreShowBootstrap
import com.dormerex.NewTuner.logging.AppLog
import com.dormerex.NewTuner.utils.TrustedTime
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject
import retrofit2.HttpException
import com.dormerex.NewTuner.ui.metronome.optNullableString

/**
 * Holds the screen state (ui), one-shot events (events) and a cached device id for the lifetime of
 * the ViewModel scope.
 */
class DeleteAccountViewModel(
    app: Application
) : AndroidViewModel(app) {

    // -----------------------------
    // UI 状态
    // -----------------------------
    var ui: MutableState<DeleteAccountUiState> = mutableStateOf(DeleteAccountUiState())
        private set

    /**
     * Exposed as internal so the top-level deleteMeResponse and clearAccountData helpers can reach
     * the API and context through the ViewModel passed to them.
     */
    internal val memberApi: MemberApi = CloudBaseService.member
    internal val appCtx: Context = app.applicationContext

    // -----------------------------
    // UI 事件
    // -----------------------------
    private val _events = Channel<DeleteAccountUiEvent>(Channel.BUFFERED)
    /**
     * receiveAsFlow hands each Toast to a single collector, and the BUFFERED channel keeps events
     * sent while no collector is active.
     */
    val events: Flow<DeleteAccountUiEvent> = _events.receiveAsFlow()

    /**
     * Sends from a fresh coroutine, so callers never suspend, and the toast is queued even when
     * the caller returns right after.
     */
    private fun toast(msg: String) {
        viewModelScope.launch { _events.send(DeleteAccountUiEvent.Toast(msg)) }
    }

    private val deviceIdMutex = Mutex()
    /**
     * Volatile lets the unlocked fast path in ensureDeviceId see a value written under the mutex
     * by another coroutine.
     */
    @Volatile private var cachedDeviceId: String? = null

    init {
        viewModelScope.launch {
            AppLog.i(TAG) { "DA0" }

            // 读取当前账号邮箱，用于页面展示
            val email = withContext(Dispatchers.IO) {
                runCatching {
                    // Any DataStore read failure becomes an empty email instead of crashing init.
                    getApplication<Application>().getAppDataStore().data.first()[PrefKeys.ACCT_EMAIL_STR]
                }.getOrNull().orEmpty()
            }

            AppLog.d(TAG, AppLog.Opts(null, 5000L, null, null, null, mapOf("k" to "da", "p" to "0E"))) {
                if (email.isBlank()) "DA0E0" else "DA0E1"
            }

            ui.value = ui.value.copy(email = email)
        }
    }

    private suspend fun ensureDeviceId(): String {
        cachedDeviceId?.let { return it }
        return deviceIdMutex.withLock {
            // Checked again under the lock because another caller may have filled the cache while
            // this one waited, so DeviceId.get runs at most once per successful fetch.
            cachedDeviceId?.let { return it }
            val id = withContext(Dispatchers.IO) {
                DeviceId.get(getApplication<Application>())
            }
            cachedDeviceId = id
            id
        }
    }

    private suspend fun buildAuthorization(): String? = withContext(Dispatchers.IO) {
        runCatching {
            val tokens = TokenStore(getApplication()).read()
            // A missing tokenType defaults to "Bearer", but a missing or blank access token yields
            // null, which deleteDirect treats as logged out.
            val type = tokens?.tokenType ?: "Bearer"
            val access = tokens?.accessToken
            // Any exception while reading tokens also ends as null through getOrNull.
            if (access.isNullOrBlank()) null else "$type $access"
        }.getOrNull()
    }

    /**
     * Returns a reason text to abort the deletion, or null to continue; it only runs the member
     * bootstrap when trusted time has moved well past the last stored trusted wall clock.
     */
    private suspend fun maybeBootstrapByClockLead(): String? = withContext(Dispatchers.IO) {
        val ctx = getApplication<Application>()

        // lastTrustedSec：上次可信时间（秒）
        val lastTrustedSec: Long? = runCatching {
            ctx.getAppDataStore().data.first()[PrefKeys.LAST_TRUSTED_WALLCLOCK_SEC]
        }.getOrNull()

        // nowMs：当前可信时间（毫秒）
        val nowMs: Long? = runCatching {
            TrustedTime.refreshOnly(ctx)
        }.getOrNull()

        // Either value missing means the lead cannot be judged, so the deletion goes on without
        // bootstrapping.
        if (lastTrustedSec == null || nowMs == null) return@withContext null

        // Stored value is in seconds and nowMs in milliseconds. Example: lastTrustedSec 1000 and
        // nowMs 7,201,001 give a lead of 6,201,001 ms.
        val leadMs = nowMs - lastTrustedSec * 1000L
        // Threshold is 2 h = 7,200,000 ms, so a lead of exactly 2 h still skips the bootstrap.
        if (leadMs <= 2 * 60 * 60 * 1000L) return@withContext null

        // Ok lets the deletion proceed; ForceLogout and Error turn their text into the abort
        // reason.
        when (val r = MemberPreShowBootstrap.run(ctx)) {
            is MemberPreShowBootstrap.Result.Ok -> null
            is MemberPreShowBootstrap.Result.ForceLogout -> r.reason
            is MemberPreShowBootstrap.Result.Error -> r.message
        }
    }

    /**
     * prefsDataStore is the store cleared after the server confirms the deletion; the password is
     * sent as-is to the server.
     */
    fun deleteDirect(password: String, prefsDataStore: DataStore<Preferences>) {
        viewModelScope.launch {
            AppLog.i(TAG, AppLog.Opts(null, null, null, null, null, mapOf("k" to "da", "p" to "1"))) { "DA1" }

            // Clears the previous error and success first, so a retried attempt does not show
            // stale results.
            ui.value = ui.value.copy(loading = true, error = null, success = false)

            // An exception thrown by the check itself is swallowed and treated as "continue", so
            // only an explicit reason stops the flow.
            runCatching { maybeBootstrapByClockLead() }.getOrNull()?.let { reason ->
                AppLog.w(TAG, AppLog.Opts(null, null, null, null, null, mapOf("k" to "da", "p" to "1G1"))) { "DA1G1" }
                toast(reason)
                ui.value = ui.value.copy(loading = false, error = null)
                return@launch
            }

            AppLog.d(TAG, AppLog.Opts(null, null, null, null, null, mapOf("k" to "da", "p" to "1G0"))) { "DA1G0" }

            // Any failure getting the device id aborts before the network call, with a restart
            // hint.
            val deviceId = runCatching { ensureDeviceId() }.getOrElse {
                toast("设备信息获取失败，请重启 App 后重试")
                ui.value = ui.value.copy(loading = false, error = null)
                return@launch
            }

            AppLog.d(TAG, AppLog.Opts(null, null, null, null, null, mapOf("k" to "da", "p" to "1D"))) { "DA1D" }

            val authHeader = buildAuthorization()
            if (authHeader.isNullOrBlank()) {
                AppLog.w(TAG, AppLog.Opts(null, null, null, null, null, mapOf("k" to "da", "p" to "1A0"))) { "DA1A0" }
                toast("登录状态已失效，请重新登录")
                ui.value = ui.value.copy(loading = false, error = null)
                return@launch
            }

            AppLog.d(TAG, AppLog.Opts(null, null, null, null, null, mapOf("k" to "da", "p" to "1A1"))) { "DA1A1" }

            try {
                // Runs the request off the main thread; an HTTP error status reaches the
                // HttpException branch below, while a reply with ok = false is handled inline.
                val resp = withContext(Dispatchers.IO) {
                    deleteMeResponse(this@DeleteAccountViewModel, authHeader, deviceId, password)
                }

                if (!resp.ok) {
                    AppLog.w(TAG, AppLog.Opts(null, null, null, null, null, mapOf("k" to "da", "p" to "1N1"))) { "DA1N1" }
                    // Prefers the cleaned server text, then the raw text, then a generic failure
                    // message.
                    val msg = sanitizeServerMessage(resp.message) ?: (resp.message ?: "删除账户失败，请稍后重试")
                    toast(msg)
                    ui.value = ui.value.copy(loading = false, error = null, success = false)
                    return@launch
                }

                AppLog.i(TAG, AppLog.Opts(null, null, null, null, null, mapOf("k" to "da", "p" to "1N2"))) { "DA1N2" }
                // 成功后，清理本地数据（在 IO 线程执行）
                withContext(Dispatchers.IO) {
                    // Local data is cleared only after the server reports success, and success is
                    // set only after clearing finishes; a clearing exception falls into the
                    // Throwable branch.
                    clearAccountData(this@DeleteAccountViewModel, prefsDataStore)
                }

                AppLog.i(TAG, AppLog.Opts(null, null, null, null, null, mapOf("k" to "da", "p" to "1S"))) { "DA1S" }
                ui.value = ui.value.copy(loading = false, error = null, success = true)
            } catch (e: HttpException) {
                val code = e.code()
                // Reading the error body can fail or be absent; either case gives null and the
                // mapper falls back to HTTP-code defaults.
                val bodyText = runCatching { e.response()?.errorBody()?.string() }.getOrNull()

                val msg = mapServerErrorToUserMessage(code, bodyText)
                AppLog.e(
                    TAG,
                    AppLog.Opts(
                        null, null, null, null, null,
                        mapOf("k" to "da", "p" to "1E_HTTP", "http" to code.toString()),
                        e
                    )
                ) { "DA1E_HTTP" }
                toast(msg)
                ui.value = ui.value.copy(loading = false, error = null, success = false)
            } catch (t: Throwable) {
                AppLog.e(TAG, AppLog.Opts(null, null, null, null, null, mapOf("k" to "da", "p" to "1E"), t)) { "DA1E" }
                toast(mapThrowableToUserMessage(t))
                ui.value = ui.value.copy(loading = false, error = null, success = false)
            }
        }
    }

    // -----------------------------
    // 错误归一化
    // -----------------------------
    private fun mapServerErrorToUserMessage(httpCode: Int, bodyText: String?): String {
        // Priority: known top-level code, then known payload error, then server message, cleaned
        // description, raw body, and finally the HTTP default. Example: body
        // {"raw":{"error":"invalid_password"}} has no code, so it matches payloadError and returns
        // the wrong-password text.
        val raw = bodyText?.trim().orEmpty()
        val obj = parseObjOrNull(bodyText)
        val code = obj?.optNullableString("code")?.takeIf { it.isNotBlank() }
        val message = obj?.optNullableString("message")?.takeIf { it.isNotBlank() }
        val serverMessage = sanitizeServerMessage(message) ?: message

        val rawObj = obj?.optJSONObject("raw")
        // Fields nested under "raw" win over the same fields at the top level.
        val payloadError = rawObj?.optNullableString("error")?.takeIf { it.isNotBlank() }
            ?: obj?.optNullableString("error")?.takeIf { it.isNotBlank() }
        val payloadDesc = rawObj?.optNullableString("error_description")?.takeIf { it.isNotBlank() }
            ?: obj?.optNullableString("error_description")?.takeIf { it.isNotBlank() }
        val cleanedDesc = sanitizeServerMessage(payloadDesc) ?: payloadDesc

        when (code) {
            "TIME_SKEW_DETECTED" -> return "设备时间不正确，请在系统设置中开启“自动设置时间/时区”后重试"
            "TIME_SKEW" -> return "设备时间不正确，请在系统设置中开启“自动设置时间/时区”后重试"

            "MISSING_APP_ID" -> return "配置错误：缺少 appId，请更新 App 或联系管理员"
            "INVALID_APP_ID" -> return "配置错误：appId 非法，请更新 App 或联系管理员"

            "MISSING_DEVICE_ID" -> return "设备标识缺失，请重启 App 后重试"

            "UNAUTHORIZED" -> return "登录已失效，请重新登录"
            "SESSION_REVOKED" -> return "登录已失效，请重新登录"
            "UNKNOWN_SESSION" -> return "登录已失效，请重新登录"
        }

        when (payloadError) {
            "invalid_argument" -> {
                // Uses the uncleaned description first so keyword matching sees the full upstream
                // text.
                val detail = payloadDesc ?: message ?: cleanedDesc ?: serverMessage ?: raw
                // If no keyword matches, it falls through to the generic message fallbacks below.
                mapInvalidArgumentToUserMessage(detail)?.let { return it }
            }
            "invalid_username_or_password" -> return "当前密码错误"
            "invalid_password" -> return "当前密码错误"

            "password_not_set" -> return "该账号未设置密码，请先设置密码后再操作"
            "captcha_required" -> return "失败次数过多，请稍后再试"
            "unimplemented" -> return "服务器暂不支持该操作，请更新 App 或稍后再试"
        }

        if (!serverMessage.isNullOrBlank()) return serverMessage
        if (!cleanedDesc.isNullOrBlank()) return cleanedDesc

        // A non-JSON body (obj null) still reaches the user here as trimmed raw text.
        return if (raw.isNotBlank()) raw else defaultMsgByHttp(httpCode)
    }

    private fun defaultMsgByHttp(httpCode: Int): String {
        // Unlisted codes, such as 418, fall to a message that includes the numeric code.
        return when (httpCode) {
            400 -> "请求参数有误，请检查后重试"
            401 -> "登录已失效，请重新登录"
            403 -> "无权限执行该操作"
            404 -> "服务不存在或接口地址错误"
            409 -> "请求冲突，请稍后再试"
            429 -> "操作过于频繁，请稍后再试"
            500 -> "服务器异常，请稍后再试"
            501 -> "服务器暂不支持该操作，请更新 App 或稍后再试"
            502, 503, 504 -> "服务暂不可用，请稍后再试"
            else -> "操作失败（$httpCode），请稍后再试"
        }
    }

    private fun parseObjOrNull(raw: String?): JSONObject? {
        val s = raw?.trim()
        if (s.isNullOrBlank()) return null
        // Invalid JSON returns null, not an exception, so callers only see missing fields.
        return runCatching { JSONObject(s) }.getOrNull()
    }

    private fun mapInvalidArgumentToUserMessage(raw: String?): String? {
        val s = raw?.trim().orEmpty()
        if (s.isBlank()) return null

        val lower = s.lowercase()

        // Matching is case-insensitive and by substring, so "Invalid Password" and "wrong password
        // given" both map to the wrong-password text.
        if (lower.contains("password") &&
            (lower.contains("invalid") || lower.contains("wrong"))) {
            return "当前密码错误"
        }

        if (lower.contains("time") && lower.contains("skew")) {
            return "设备时间不正确，请在系统设置中开启“自动设置时间/时区”后重试"
        }

        return null
    }

    /**
     * 清理服务端/上游返回的错误文本。
     * 常见：包含 %!(EXTRA ...) 或 desc=<上游错误>。
     */
    private fun sanitizeServerMessage(msg: String?): String? {
        val raw = msg?.trim()?.takeIf { it.isNotBlank() } ?: return null

        // The class [^)]* stops at the first ')', so each %!(EXTRA ...) fragment without nested
        // parentheses is removed.
        var s = raw
            .replace(Regex("%!\\(EXTRA[^)]*\\)"), "")
            .trim()

        // Keeps only the text after the last-line "desc=" match. Example: "rpc error: desc = bad
        // token" becomes "bad token".
        val m = Regex("desc\\s*=\\s*(.*)$").find(s)
        val tail = m?.groupValues?.getOrNull(1)?.trim()
        if (!tail.isNullOrBlank()) s = tail

        // A message that is empty after stripping returns null, letting callers use their own
        // fallback.
        return s.takeIf { it.isNotBlank() }
    }

    private fun mapThrowableToUserMessage(t: Throwable): String {
        val msg = t.message
        // Branch order matters: UnknownHostException and SocketTimeoutException are IOException
        // subtypes, so they must be tested before the general IOException case.
        return when (t) {
            is UnknownHostException -> "网络不可用，请检查网络后重试"
            is SocketTimeoutException -> "连接超时，请稍后重试"
            is IOException -> "网络异常，请稍后重试"
            else -> {
                val cleaned = sanitizeServerMessage(msg)
                cleaned ?: msg ?: "删除账户失败，请稍后重试"
            }
        }
    }

    companion object {
        private const val TAG = "DelAccVM"
    }
}
