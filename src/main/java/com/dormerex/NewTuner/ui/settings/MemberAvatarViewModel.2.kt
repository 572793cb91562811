/*
 * Drives the member avatar sheet and uploads a chosen local image file to the member service. The
 * sheet's visibility, busy flag, avatar path and URL, error text and re-login flag live in one
 * immutable state held in a MutableStateFlow. open and close toggle the sheet.
 * uploadAvatarFromLocal optionally runs a pre-show bootstrap, reads the access token and the file
 * bytes, then posts the bytes and applies the response. It returns null on success and a
 * user-facing message on any failure, and on each failure path it deletes the newly chosen local
 * file.
 */
package com.dormerex.NewTuner.ui.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.dormerex.NewTuner.core.DeviceId
import com.dormerex.NewTuner.data.auth.ProfileStore
import com.dormerex.NewTuner.data.auth.TokenStore
import com.dormerex.NewTuner.data.remote.CloudBaseService
import com.dormerex.NewTuner.domain.bootstrap.MemberPreShowBootstrap
import com.dormerex.NewTuner.logging.AppLog
import java.io.File
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Immutable snapshot of the sheet; every change is made by copy, so fields not named in the copy
 * keep their previous value.
 */
data class MemberAvatarUiState(
    val showSheet: Boolean = false,
    val isBusy: Boolean = false,

    val avatarLocalPath: String? = null,
    val avatarUrl: String? = null,

    val lastError: String? = null,

    val requireReLogin: Boolean = false
)

class MemberAvatarViewModel(application: Application) : AndroidViewModel(application) {

    private val _ui = MutableStateFlow(MemberAvatarUiState())

    /**
     * Clears both lastError and requireReLogin so a freshly opened sheet starts without a leftover
     * failure.
     */
    fun open() {
        _ui.value = _ui.value.copy(
            showSheet = true,
            lastError = null,
            requireReLogin = false
        )
    }

    /**
     * Unlike open, this leaves requireReLogin as it was, so a pending re-login flag survives
     * closing the sheet.
     */
    fun close() {
        _ui.value = _ui.value.copy(
            showSheet = false,
            lastError = null
        )
    }

    /**
     * Built on first use from the constructor's application, so the stores are only created once
     * an upload needs them.
     */
    private val tokenStore by lazy { TokenStore(application) }
    private val profileStore by lazy { ProfileStore(application) }

    /**
     * Runs on Dispatchers.IO because it reads the file and blocks on the network. The steps run in
     * order (bootstrap check, token, file bytes, request), and the first step that fails returns
     * its message and stops.
     */
    suspend fun uploadAvatarFromLocal(localFile: File): String? = withContext(Dispatchers.IO) {

        // Deletes the new file, not the old one, so a failed upload leaves the previously saved
        // avatar on disk.
        fun cleanupNewLocalOnFail() {
            deleteLocalAvatarFileIfExists(localFile.absolutePath)
        }

        // Reached only from the catch-all for thrown exceptions. On an auth failure, as judged by
        // isAuth401or403, it logs out and sets lastError but leaves requireReLogin unchanged,
        // unlike the HTTP 401/403 branch below.
        suspend fun handleUploadError(e: Throwable): String {
            return if (isAuth401or403(e)) {
                AppLog.w(
                    tag = "MemberAvatarVM",
                    opts = AppLog.Opts(throwable = e)
                ) { "md_avatar_auth_fail_throw" }

                forceLogoutWithBackup("上传头像认证失败")
                val msg = "登录已过期，请重新登录"
                _ui.value = _ui.value.copy(
                    isBusy = false,
                    lastError = msg
                )
                cleanupNewLocalOnFail()
                msg
            } else {
                AppLog.w(
                    tag = "MemberAvatarVM",
                    opts = AppLog.Opts(throwable = e)
                ) { "md_avatar_upload_throw" }

                val msg = userMessageForThrowable(e)
                _ui.value = _ui.value.copy(
                    isBusy = false,
                    lastError = msg
                )
                cleanupNewLocalOnFail()
                msg
            }
        }

        val application = getApplication<Application>()
        // Previous local avatar path, replaced once the upload succeeds
        val avatarLocalPath = _ui.value.avatarLocalPath

        // 展示前置自检（按可信时间判断是否需要执行）
        val needPre = needsPreBootstrapByTrustedTime()
        if (!needPre) {
            AppLog.d(
                tag = "MemberAvatarVM",
                opts = AppLog.Opts()
            ) { "md_avatar_pre_bootstrap_skip" }
        } else {
            AppLog.i(
                tag = "MemberAvatarVM",
                opts = AppLog.Opts()
            ) { "md_avatar_pre_bootstrap_enter" }

            val pre = MemberPreShowBootstrap.run(application)
            // Only ForceLogout sets requireReLogin, Error only shows a message, and Ok falls
            // through to the token step.
            when (pre) {
                is MemberPreShowBootstrap.Result.ForceLogout -> {
                    AppLog.w(
                        tag = "MemberAvatarVM",
                        opts = AppLog.Opts()
                    ) { "md_avatar_pre_bootstrap_force_logout" }

                    val msg = userMessageForBootstrap(pre.reason, fallback = "登录状态已失效，请重新登录")
                    _ui.value = _ui.value.copy(
                        isBusy = false,
                        requireReLogin = true,
                        lastError = msg
                    )
                    cleanupNewLocalOnFail()
                    return@withContext msg
                }

                is MemberPreShowBootstrap.Result.Error -> {
                    AppLog.w(
                        tag = "MemberAvatarVM",
                        opts = AppLog.Opts()
                    ) { "md_avatar_pre_bootstrap_err" }

                    val msg = userMessageForBootstrap(pre.message, fallback = "环境校验失败，请稍后重试")
                    _ui.value = _ui.value.copy(
                        isBusy = false,
                        lastError = msg
                    )
                    cleanupNewLocalOnFail()
                    return@withContext msg
                }

                is MemberPreShowBootstrap.Result.Ok -> {
                    AppLog.d(
                        tag = "MemberAvatarVM",
                        opts = AppLog.Opts()
                    ) { "md_avatar_pre_bootstrap_ok" }
                }
            }
        }

        // A thrown read is treated the same as a missing or blank token.
        val token = runCatching { tokenStore.read() }.getOrNull()?.accessToken
        // This check and the two file checks below return a message without touching the UI state;
        // isBusy is still false at this point.
        if (token.isNullOrBlank()) {
            cleanupNewLocalOnFail()
            forceLogoutWithBackup("未登录或登录已失效")

            return@withContext "未登录或登录已失效"
        }

        val bytes = runCatching { localFile.readBytes() }.getOrElse { t ->
            AppLog.w(
                tag = "MemberAvatarVM",
                opts = AppLog.Opts(throwable = t)
            ) { "md_avatar_read_local_fail" }

            val msg = "读取头像文件失败，请重试"
            cleanupNewLocalOnFail()
            return@withContext msg
        }
        // A zero-byte file is rejected before any request is built.
        if (bytes.isEmpty()) {
            val msg = "头像文件为空，请重新选择"
            cleanupNewLocalOnFail()
            return@withContext msg
        }

        val deviceId = DeviceId.get(application)
        // The body is always labelled image/webp, whatever format the file holds.
        val body: RequestBody = bytes.toRequestBody("image/webp".toMediaTypeOrNull())

        // Set just before the request, so every path from here on must put isBusy back to false.
        _ui.value = _ui.value.copy(isBusy = true, lastError = null)

        try {
            val resp = CloudBaseService.member.uploadAvatar(
                authorization = "Bearer $token",
                deviceId = deviceId,
                body = body
            )

            if (resp.isSuccessful) {
                val data = resp.body()
                val url = data?.avatarUrl

                // Success needs both ok == true and a non-blank URL; a 2xx reply missing either is
                // treated as a failure. Because this branch returns in both cases, the code after
                // this block only handles non-2xx responses.
                return@withContext if (data?.ok == true && !url.isNullOrBlank()) {
                    runCatching { profileStore.mergeMember(avatarUrl = url) }
                    persistAvatarUrl(url)
                    persistAvatarLocalPath(localFile.absolutePath)

                    triggerVipRestore()

                    runCatching { setMemberNeedsRefresh(true) }

                    // The old file is deleted only when it differs from the new one. For example,
                    // old /x/a.webp and new /x/b.webp deletes a.webp, but re-uploading /x/a.webp
                    // keeps it, since deleting it would remove the avatar just saved.
                    if (!avatarLocalPath.isNullOrBlank() &&
                        avatarLocalPath != localFile.absolutePath
                    ) {
                        deleteLocalAvatarFileIfExists(avatarLocalPath)
                    }

                    _ui.value = _ui.value.copy(
                        isBusy = false,
                        avatarLocalPath = localFile.absolutePath,
                        avatarUrl = url,
                        lastError = null
                    )

                    AppLog.i(
                        tag = "MemberAvatarVM",
                        opts = AppLog.Opts()
                    ) { "md_avatar_ok" }

                    null
                } else {
                    AppLog.w(
                        tag = "MemberAvatarVM",
                        opts = AppLog.Opts()
                    ) { "md_avatar_resp_not_ok" }

                    val msg = safeUserMessage(data?.message) ?: "上传失败，请稍后重试"
                    _ui.value = _ui.value.copy(isBusy = false, lastError = msg)
                    cleanupNewLocalOnFail()
                    msg
                }
            }

            // HTTP auth failures set requireReLogin but not lastError, and the message goes back
            // only to the caller.
            if (resp.code() == 401 || resp.code() == 403) {
                AppLog.w(
                    tag = "MemberAvatarVM",
                    opts = AppLog.Opts()
                ) { "md_avatar_http_auth_fail_${resp.code()}" }

                cleanupNewLocalOnFail()
                forceLogoutWithBackup("上传头像认证失败")

                _ui.value = _ui.value.copy(isBusy = false, requireReLogin = true)
                return@withContext "登录已过期，请重新登录"
            }

            // Reading the error body can throw; a failure gives null, which is passed on as the
            // body to parse.
            val errBody: String? = runCatching { resp.errorBody()?.string() }.getOrNull()
            val serverMsg = extractServerMessageFromErrorBody(errBody)

            val msg = userMessageForHttpFailure(resp.code(), serverMsg)

            // Logs only whether a server message existed, never its text.
            AppLog.w(
                tag = "MemberAvatarVM",
                opts = AppLog.Opts()
            ) { "md_avatar_http_fail_${resp.code()} hasServerMsg=${!serverMsg.isNullOrBlank()}" }

            _ui.value = _ui.value.copy(isBusy = false, lastError = msg)
            cleanupNewLocalOnFail()
            return@withContext msg

        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            return@withContext handleUploadError(e)
        }
    }


}
