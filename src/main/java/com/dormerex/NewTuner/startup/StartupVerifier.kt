/*
 * Checks a stored login at startup by calling the member bootstrap endpoint with the saved bearer
 * token and the device id. On success, the returned name and VIP data are written into the app
 * DataStore through applyAccountPrefs. A 401 or 403 response wipes local auth data with a backup.
 * Network failures and other errors only log and leave every stored value in place. Each attempt
 * gets a short random id so that its log lines can be matched.
 */
package com.dormerex.NewTuner.startup

import android.content.Context
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.edit
import com.dormerex.NewTuner.core.DeviceId
import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.getAppDataStore
import com.dormerex.NewTuner.data.auth.AuthCleanup
import com.dormerex.NewTuner.data.auth.BackupPref
import com.dormerex.NewTuner.data.auth.TokenStore
import com.dormerex.NewTuner.data.remote.CloudBaseService
import com.dormerex.NewTuner.utils.TimeCompat
import com.dormerex.NewTuner.logging.AppLog
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLHandshakeException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException

object StartupVerifier {

    /**
     * Runs the whole check on the IO dispatcher; the caller suspends until it finishes.
     */
    suspend fun run(context: Context) {
        withContext(Dispatchers.IO) { runBody(context)
        }
    }

    /**
     * With stored tokens, asks the server for the account: a 401/403 clears the local account,
     * an answer refreshes the cached name and VIP, an unreachable network keeps everything.
     */
    private suspend fun runBody(context: Context) {
        val r = runId()
        // A missing token store or a read that throws both end the run silently, before any
        // network call.
        val tokens = runCatching { TokenStore(context).read() }.getOrNull() ?: return
        try {
            val bs = CloudBaseService.member.bootstrap("Bearer ${tokens.accessToken}", DeviceId.get(context))
            // A blank nickname falls back to the username, or to an empty string, which
            // applyAccountPrefs treats as removing the stored name.
            val name = bs.profile?.nickname?.takeIf { it.isNotBlank() } ?: bs.profile?.username.orEmpty()
            context.getAppDataStore().edit {
                // Expiry becomes null when vip or end_at is absent, so the level alone decides
                // what is kept.
                it.applyAccountPrefs(name, bs.vip?.level, bs.vip?.end_at?.let { e -> TimeCompat.isoToEpochMillis(e) })
            }
            AppLog.i(TAG) { "V0 ok#$r" }
        } catch (t: Throwable) {
            when {
                // Only the four listed exception types count as offline; other failures reach the
                // HTTP check or the warning branch.
                isNetworkUnreachable(t) -> AppLog.i(TAG) { "V0 offline#$r ${t.brief()}" }
                t is HttpException && (t.code() == 401 || t.code() == 403) -> doClearAll(context, r)
                else -> AppLog.w(TAG) { "V0 err#$r ${t.brief()}" }
            }
        }
    }

    private suspend fun doClearAll(context: Context, r: String) {
        AppLog.w(TAG) { "C0 run#$r" }
        // Every BackupPref entry is passed, so all backup kinds take part in the cleanup.
        AuthCleanup.clearAllWithBackup(context, context.getAppDataStore(), BackupPref.entries.toSet())
        AppLog.i(TAG) { "C0 done#$r" }
    }


    // 网络可达性等通用判断 & 缩写
    private fun isNetworkUnreachable(t: Throwable): Boolean =
        t is UnknownHostException || t is ConnectException || t is SocketTimeoutException || t is SSLHandshakeException

    /**
     * Gives a short log tag without the exception message, such as "http.401" for a 401 response.
     */
    private fun Throwable.brief(): String = when (this) {
        is UnknownHostException -> "net.unreach"
        is ConnectException -> "net.connect"
        is SocketTimeoutException -> "net.timeout"
        is SSLHandshakeException -> "tls.handshake"
        is HttpException -> "http.${code()}"
        else -> this::class.simpleName ?: "err"
    }

    private fun runId(): String {
        // Random bits xor nanoTime, written in base 36; only the last six characters are kept as
        // the tag.
        val n = java.util.concurrent.ThreadLocalRandom.current().nextLong() xor System.nanoTime()
        return n.toString(36).takeLast(6)
    }
}

// === Account/VIP 统一落地 ===
internal fun MutablePreferences.applyAccountPrefs(
    displayName: String,
    vipLevel: Int?,
    vipEndMs: Long?
) {
    if (displayName.isNotBlank())
        this[PrefKeys.ACCOUNT_USERNAME] = displayName
    else
        remove(PrefKeys.ACCOUNT_USERNAME)

    // Read once, so the level 0 check uses a single reference time; an end equal to now counts as
    // expired.
    val now = System.currentTimeMillis()
    when {
        vipLevel == null -> {
            remove(PrefKeys.VIP_LEVEL)
            remove(PrefKeys.VIP_EXPIRES_AT_MS)
        }
        // level==9 永久：写 9，并清除有效期字段（不写过期）
        vipLevel == 9 -> {
            this[PrefKeys.VIP_LEVEL] = 9
            remove(PrefKeys.VIP_EXPIRES_AT_MS)
        }
        // level==0：仅当到期时间在未来时写入，否则清除
        vipLevel == 0 -> {
            if (vipEndMs != null && vipEndMs > now) {
                this[PrefKeys.VIP_LEVEL] = 0
                this[PrefKeys.VIP_EXPIRES_AT_MS] = vipEndMs
            } else {
                remove(PrefKeys.VIP_LEVEL)
                remove(PrefKeys.VIP_EXPIRES_AT_MS)
            }
        }
        // 其他档次：按现状写入
        else -> {
            // When vipEndMs is null, any previously stored expiry is left untouched rather than
            // removed.
            this[PrefKeys.VIP_LEVEL] = vipLevel
            if (vipEndMs != null) this[PrefKeys.VIP_EXPIRES_AT_MS] = vipEndMs
        }
    }
}

/**
 * Shared by every log call in this file.
 */
private const val TAG = "StartupVerifier"
