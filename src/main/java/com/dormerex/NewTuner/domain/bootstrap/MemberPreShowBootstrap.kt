/*
 * Logs in on the IO dispatcher and, on success, stores session data, derives a VIP level and end
 * time from the token, and fetches the profile. It then re-merges member fields into ProfileStore
 * and writes VIP cache values to AuthPrefs and the app DataStore before returning a sealed Result.
 * A failed login or a blank token ends the run with Error before anything is stored. A failed
 * profile fetch does not stop the run, and its message travels back in Ok.firstError. Logging goes
 * through private AppLog extensions, each with options keyed by the event name and a 1200 ms
 * minimum interval.
 */
package com.dormerex.NewTuner.domain.bootstrap

import android.app.Application
import android.os.Build
import androidx.datastore.preferences.core.edit
import com.dormerex.NewTuner.data.auth.AuthCleanup
import com.dormerex.NewTuner.data.auth.BackupPref
import com.dormerex.NewTuner.data.auth.ProfileStore
import com.dormerex.NewTuner.data.getAppDataStore
import com.dormerex.NewTuner.data.getAuthDataStore
import com.dormerex.NewTuner.logging.AppLog
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.LinkedHashMap
import java.util.Locale
import javax.net.ssl.SSLHandshakeException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import retrofit2.HttpException

/**
 * 提取 Retrofit HTTP 状态码；非 HttpException 返回 null。
 */
private fun Throwable.httpCode(): Int? = (this as? HttpException)?.code()

/**
 * 判断异常是否为 HTTP 404。
 */
private fun Throwable.isHttp404(): Boolean = httpCode() == 404

/* ------------------ 大预拉取器 ------------------ */
object MemberPreShowBootstrap {
    private const val TAG = "MemberPreShowBootstrap"

    // ========= 日志辅助 =========
    private fun opts(
        key: String,
        extras: Map<String, Any?> = emptyMap()
    ) = AppLog.Opts(
        key = key,
        minIntervalMs = 1200L,
        extras = extras
    )
    /**
     * Null maps to false, a String to "not blank", and any other value to true, so bool(0) and
     * bool(false) are both true while bool(" ") is false.
     */
    private fun bool(v: Any?) = when (v) {
        null -> false
        is String -> v.isNotBlank()
        else -> true
    }
    /**
     * Null stays null, strings of at most keep chars pass through whole, and longer ones become
     * "…" plus their last keep chars, e.g. "abcdefghij" with keep 8 gives "…cdefghij".
     */
    private fun obfTail(s: String?, keep: Int = 8) =
        if (s == null) null else if (s.length <= keep) s else "…" + s.takeLast(keep)
    // ========================================

    /** 预拉取结果 */
    sealed class Result {
        // From run, vipLevel is always clamped to 0..7, vipEndMs is the raw plugin expiry, and
        // firstError is set only when the profile fetch failed.
        data class Ok(
            val snapshot: ProfileStore.Snapshot,
            val vipLevel: Int?,
            val vipEndMs: Long?,
            val firstError: String?,
            val avatarUrl: String?
        ) : Result()
        data class ForceLogout(val reason: String) : Result()
        // From run, message is either "login fail: " plus the exception message, or
        // "UNAUTHENTICATED" when no usable token came back.
        data class Error(val message: String) : Result()
    }

    /** 入口：在 Dispatchers.IO 上执行预拉取 */
    suspend fun run(app: Application): Result = withContext(Dispatchers.IO) {
        // ========== 后台拉取：会员 + 头像 ==========
        // 绑定 API 域
        ApiClient.bindContext(app)

        // ---- login（拿 token）----
        AppLog.v(TAG, "Lx:bp:login:start", opts("Lx:bp:login:start"))
        // Any throwable from login ends the run here, before the session, store or prefs are
        // touched.
        val login = try {
            ApiClient.service.login()
        } catch (t: Throwable) {
            // Unreachable network (DNS, connect, timeout, TLS handshake) and HTTP 401/403 are
            // logged at WARN, and everything else at ERROR; both paths return the same Error.
            val level = when {
                isNetworkUnreachable(t) || isAuth401or403(t) -> AppLog.Level.WARN
                else -> AppLog.Level.ERROR
            }
            // The net and auth flags are logged as extras so the log line shows which category
            // matched.
            AppLog.at(
                level, TAG, "Lx:bp:login:fail",
                opts("Lx:bp:login:fail", mapOf("net" to isNetworkUnreachable(t), "auth" to isAuth401or403(t)))
            ) { "login fail: ${t.message}" }
            return@withContext Result.Error("login fail: ${t.message}")
        }
        // A missing or blank token is treated as not authenticated and also returns before
        // anything is saved.
        val token = login.data?.token?.takeIf { it.isNotBlank() } ?: return@withContext Result.Error("UNAUTHENTICATED")
        // Only the last 8 characters of the token reach the log.
        AppLog.v(TAG, "Lx:bp:login:ok", opts("Lx:bp:login:ok", mapOf("tkTail" to obfTail(token))))

        // ---- 本地会话（供资料/头像使用）----
        val session = LoginSession(app.getAuthDataStore())
        // The MQTT user and password are passed as they come and may be null.
        session.saveMqttIdentity(login.data?.mqtt_user, login.data?.mqtt_pass)
        // The JWT expiry is saved only when the login response carries one.
        login.data?.expires?.let { session.saveJwtExpMs(it) }
        AppLog.v(TAG, "Lx:bp:session:login:saved", opts("Lx:bp:session:login:saved"))

        // 插件兜底（如前端需要）
        val (plugVip, plugExp, _) = try { DecodeJwtPlugin.getCachedOrDecode(token) } catch (_: Throwable) { Triple(null, null, null) }
        // A missing plugin level becomes 0 and out-of-range values are clamped, e.g. 12 becomes 7
        // and -3 becomes 0.
        val vipLvl = (plugVip ?: 0).coerceIn(0, 7)
        val avatarUrl = ""
        // The expiry is logged as -1 when the plugin gave none.
        AppLog.v(TAG, "Lx:bp:plugin:got", opts("Lx:bp:plugin:got", mapOf("vip" to vipLvl, "exp" to (plugExp ?: -1L))))

        // ---- 串行拉取：资料 + 头像 ----
        var firstError: String? = null

        // 资料
        session.getAccessToken()?.let { token ->
            val pf = AuthRepository().fetchProfile(token)

            // On success the profile is only logged; none of its fields feed the snapshot or the
            // caches below.
            if (pf.isSuccess) {
                val p = pf.getOrNull()
                // Personal fields are logged only as presence flags via bool, while id,
                // haveAvatar, vip (-1 when absent) and vipEnd go in raw.
                AppLog.v(TAG, "Lx:bp:profile:ok", opts("Lx:bp:profile:ok", mapOf(
                    "uid" to p?.id, "name" to bool(p?.name), "gen" to bool(p?.gender), "birt" to bool(p?.birth),
                    "ava" to bool(p?.avatarUrl), "have" to p?.haveAvatar, "vStr" to bool(p?.vipStr), "vip" to (p?.vip ?: -1), "vEnd" to p?.vipEnd
                )))
            } else {
                // This is the only place firstError is set; a fallback text is used when the
                // exception has no message, and nothing is set when no access token exists.
                firstError = pf.exceptionOrNull()?.localizedMessage ?: "profile: unknown error"
                AppLog.w(TAG, "Lx:bp:profile:fail", opts("Lx:bp:profile:fail"), firstError.orEmpty())
            }
        }

        // 构造雪花快照并落盘（优先使用插件兜底 vip/exp）
        val store = ProfileStore.getInstance(app)
        // The current member is merged back with its own fields plus vipLvl and plugExp, so only
        // the VIP values change.
        val snapshot = store.readNow().member.let { m ->
            store.mergeMember(m.username, m.email, m.nickname, m.phone, m.avatarUrl, vipLvl, plugExp)
            // The store is read again because the first read was taken before the merge.
            store.readNow()
        }

        val ap = com.dormerex.NewTuner.data.auth.AuthPrefs(app)
// VIP 等级文本
    val vipLevelStr = "LV${vipLvl}"

// VIP 过期时间：毫秒时间戳 → "MM-dd HH:mm"
    val vipEndStr: String = if (plugExp != null) {
        // Formats the expiry in the default locale without a year, e.g. an expiry on 3 March at
        // 14:05 local time gives "03-03 14:05".
        SimpleDateFormat("MM-dd HH:mm", Locale.getDefault())
            .format(Date(plugExp))
    } else {
        "—"
    }
// —— 缓存 ——
    ap.setVipToken(token)
    // This is the clamped level, 0 when the plugin gave none.
    ap.setVipLevel(vipLvl)
    // Both possible values, a formatted date or "—", are non-blank, so setVipDueAt is called on
    // every run that reaches here.
    vipEndStr.takeIf { bool(it) }?.let { ap.setVipDueAt(it) }
    // Valid days are cleared on every run.
    ap.setVipValidDays(null)
    avatarUrl.takeIf { bool(it) }?.let { ap.setAvatar(it) }
    // Reached only after a successful login with a non-blank token.
    ap.setHasAccount(true)
    // The app's own VIP keys follow the fetched level: an expired or missing VIP is cleared here.
    app.getAppDataStore().edit { writeVipState(it, vipLvl, plugExp) }

        // The token and avatar URL are logged only as tails, and days is logged as null to match
        // setVipValidDays(null).
        AppLog.v(TAG, "Lx:bp:cache:update", opts("Lx:bp:cache:update", mapOf(
            "vipToken" to obfTail(token),
            "vip" to vipLvl,
             "lvStr" to vipLevelStr,
            "dueAt"  to vipEndStr,
            "days"   to null,
            "avaUrl" to obfTail(avatarUrl),
        )))

        // Returned even when the profile fetch failed, in which case firstError holds that
        // failure's message.
        Result.Ok(
            snapshot = snapshot,
            vipLevel = vipLvl,
            vipEndMs = plugExp,
            firstError = firstError,
            avatarUrl = avatarUrl
        )
    }

    /** ========== 工具：网络/状态判断 ========== */
    private fun isNetworkUnreachable(t: Throwable): Boolean =
        t is UnknownHostException ||
                t is ConnectException ||
                t is SocketTimeoutException ||
                t is SSLHandshakeException

    /**
     * Any throwable that is not an HttpException counts as not an auth failure.
     */
    private fun isAuth401or403(t: Throwable): Boolean {
        val code = (t as? HttpException)?.code() ?: return false
        return code == 401 || code == 403
    }

    /** ========== 仅用于“确定需要立即下线”的清理 ========== */
    private suspend fun forceLogoutWithBackup(ctx: Application, reason: String) {
        // A failure during cleanup is caught and only logged, so this function never throws from
        // the clear itself.
        runCatching {
            val dataStore = ctx.getAppDataStore()
            // Every BackupPref entry is kept in the backup, and the returned file's path is logged
            // as its last 16 characters along with the reason.
            val to = AuthCleanup.clearAllWithBackup(ctx, dataStore, BackupPref.entries.toSet())
            AppLog.i(
                "MemberPreShowBootstrap", "Lx:logout:ok",
                opts("Lx:logout:ok", mapOf("bkTail" to obfTail(to.absolutePath, 16), "rsn" to reason))
            ) { "logout clr ok" }
        }.onFailure {
            AppLog.w(
                "MemberPreShowBootstrap", "Lx:logout:err",
                opts("Lx:logout:err", mapOf("why" to (it.message ?: "-")))
            ) { "logout clr err" }
        }
    }

    // ========= AppLog call forms used above: message text, then options =========
    private fun AppLog.v(tag: String, msg: String, o: AppLog.Opts) = log(AppLog.Level.VERBOSE, tag, o, null) { msg }
    /**
     * Joins the message and the detail string with a space. Callers passing a trailing lambda
     * resolve to the lambda overload instead.
     */
    private fun AppLog.w(tag: String, msg: String, o: AppLog.Opts, detail: String) = log(AppLog.Level.WARN, tag, o, null) { "$msg $detail" }
    /**
     * Prefixes the lambda's text with the message key, separated by a space.
     */
    private inline fun AppLog.at(level: AppLog.Level, tag: String, msg: String, o: AppLog.Opts, text: () -> String) =
        log(level, tag, o, null) { "$msg ${text()}" }
    /**
     * The INFO and WARN forms both delegate to at with a fixed level.
     */
    private inline fun AppLog.i(tag: String, msg: String, o: AppLog.Opts, text: () -> String) = at(AppLog.Level.INFO, tag, msg, o, text)
    private inline fun AppLog.w(tag: String, msg: String, o: AppLog.Opts, text: () -> String) = at(AppLog.Level.WARN, tag, msg, o, text)

    /** ========== JWT payload 无验签解码：获取 claims ========== */
    private fun decodeJwtClaims(jwt: String?): Map<String, String> {
        // Null or blank input yields an empty map without attempting a decode.
        if (jwt.isNullOrBlank()) return emptyMap()
        return try {
            val parts = jwt.split(".")
            // Tokens with fewer than two dot-separated parts have no payload, so an empty map is
            // returned.
            if (parts.size < 2) return emptyMap()
            // On API 26 and up the JDK URL-safe decoder is used, and it also accepts unpadded
            // input. Older versions use android.util.Base64 with URL-safe, no-padding and no-wrap
            // flags.
            val payloadBytes = if (Build.VERSION.SDK_INT >= 26)
                java.util.Base64.getUrlDecoder().decode(parts[1])
            else
                android.util.Base64.decode(
                    parts[1],
                    android.util.Base64.URL_SAFE or android.util.Base64.NO_PADDING or android.util.Base64.NO_WRAP
                )

            val json = JSONObject(String(payloadBytes, Charsets.UTF_8))
            val out = LinkedHashMap<String, String>()
            val keys = json.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                val v = json.opt(k)
                // Null and JSON null values are dropped, and every other value is stored as its
                // toString, so nested objects become their JSON text.
                if (v != null && v != JSONObject.NULL) out[k] = v.toString()
            }
            out
        } catch (_: Throwable) {
            // Any decode or JSON parse failure yields an empty map instead of an exception.
            emptyMap()
        }
    }
}
