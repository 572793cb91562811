/*
 * Keeps local copies of two versioned legal HTML pages in step with the version the backend
 * reports. refreshLegalDocsIfNeeded reads the confirmed version from the app DataStore and asks
 * the backend for the current version. If the server version is newer, it downloads both pages,
 * checks that they look like HTML, writes them under filesDir/legal and purges older files. Only
 * then does it set the show-dialog flag and the remote version. Any failure hands over to
 * fallbackToLocalLegal and leaves the preferences unchanged.
 */
package com.dormerex.NewTuner.ui.welcome

import android.content.Context
import androidx.datastore.preferences.core.edit
import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.getAppDataStore
import com.dormerex.NewTuner.data.remote.UserBackendService
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.flow.first

/**
 * Returns true only when both the privacy and agreement files for ver exist.
 */
private fun isLegalFilesReady(ctx: Context, ver: Int): Boolean {
    val dir = File(ctx.filesDir, "legal")
    val p = File(dir, privacyFileName(ver))
    val a = File(dir, agreementFileName(ver))
    return p.exists() && a.exists()
}

private suspend fun refreshLegalDocsIfNeeded(ctx: Context) {

    val prefs = ctx.getAppDataStore().data.first()
    val confirmed = prefs[PrefKeys.LEGAL_CONFIRMED_VERSION]

    // 1) 拿远端版本（失败就走断网策略）
    val serverVer = try {
        val r = UserBackendService.api.getLegalVersion()
        if (r.ok) r.version else null
    } catch (e: Exception) {
        null
    }

    if (serverVer == null) {
        // 断网：不覆盖本地，走本地兜底
        fallbackToLocalLegal(ctx, confirmed)
        return
    }

    // 2) 不需要更新条件：serverVer <= confirmed
    if (confirmed != null && serverVer <= confirmed) {
        return
    }

    // 3) 需要更新：下载并落盘
    val privacyHtml = runCatching {
        downloadTextBlocking("https://server.example/newtuner-legal/privacy.html")
    }.getOrNull()
    val agreementHtml = runCatching {
        downloadTextBlocking("https://server.example/newtuner-legal/agreement.html")
    }.getOrNull()

    if (!isHtmlValid(privacyHtml) || !isHtmlValid(agreementHtml)) {
        // 内容无效：不弹窗，不更新状态，走本地兜底
        fallbackToLocalLegal(ctx, confirmed)
        return
    }

    val okDownload = runCatching {
        val dir = File(ctx.filesDir, "legal")
        dir.mkdirs()

        // The non-null assertions hold because isHtmlValid has already returned true for both
        // texts.
        File(dir, privacyFileName(serverVer)).writeText(privacyHtml!!, Charsets.UTF_8)
        File(dir, agreementFileName(serverVer)).writeText(agreementHtml!!, Charsets.UTF_8)
        // The purge runs inside runCatching, so if it throws, okDownload becomes false and the
        // fallback runs even though both new files are already written.
        purgeOldLegalHtmlFiles(ctx, keepVersion = serverVer)

        true
    }.getOrDefault(false)

    if (!okDownload) {
        // 落盘失败：不弹窗，不更新状态，走本地兜底
        fallbackToLocalLegal(ctx,confirmed)
        return
    }

    // 4) 下载成功：设置弹窗标记
    ctx.getAppDataStore().edit {
        it[PrefKeys.LEGAL_SHOULD_SHOW_DIALOG] = true
        it[PrefKeys.LEGAL_REMOTE_VERSION] = serverVer
    }
}

private fun downloadTextBlocking(url: String): String {
    val conn = (URL(url).openConnection() as HttpURLConnection).apply {
        connectTimeout = 8_000
        readTimeout = 8_000
    }
    // Timeouts and HTTP error responses throw here, and the caller's runCatching turns them into
    // null.
    return conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
}

private fun isHtmlValid(text: String?): Boolean {
    if (text.isNullOrBlank()) return false
    // Only the first 512 characters are lowercased and checked, so a leading "<!DOCTYPE HTML>"
    // still passes.
    val head = text.take(512).lowercase()
    return head.contains("<html") || head.contains("<!doctype html")
}

private fun purgeOldLegalHtmlFiles(ctx: Context, keepVersion: Int) {
    val dir = File(ctx.filesDir, "legal")
    if (!dir.exists()) return

    val keepPrivacy = privacyFileName(keepVersion)
    val keepAgreement = agreementFileName(keepVersion)

    // 识别：带版本号的命名与旧的无版本命名
    val vPrivacy = Regex("^privacy_v(\\d+)\\.html$")
    val vAgreement = Regex("^agreement_v(\\d+)\\.html$")
    val legacyPrivacy = "privacy.html"
    val legacyAgreement = "agreement.html"

    // For example, "agreement_v7.html" gives 7, while "privacy.html" or other names give null and
    // are left in place.
    fun extractVersion(name: String): Int? =
        vPrivacy.matchEntire(name)?.groupValues?.getOrNull(1)?.toIntOrNull()
            ?: vAgreement.matchEntire(name)?.groupValues?.getOrNull(1)?.toIntOrNull()

    dir.listFiles()?.forEach { f ->
        val name = f.name
        val isKeep = (name == keepPrivacy || name == keepAgreement)
        if (isKeep) return@forEach

        // 直接删历史命名
        if (name == legacyPrivacy || name == legacyAgreement) {
            runCatching { f.delete() }
            return@forEach
        }

        // 删除所有低于 keepVersion 的版本文件（保留更新版本的文件）
        val v = extractVersion(name)
        // Newer versions survive: with keepVersion 5, privacy_v6.html stays and privacy_v4.html is
        // deleted.
        if (v != null && v < keepVersion) {
            runCatching { f.delete() }
        }
    }
}
