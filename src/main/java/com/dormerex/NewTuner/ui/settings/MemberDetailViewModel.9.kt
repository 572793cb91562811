/*
 * Supplies helper logic for MemberDetailViewModel: forced logout with a fixed message, sorting
 * throwables into network failures or 401/403 replies, picking display names and ids from profile
 * and token snapshots, masking contact data, mapping a VIP level and end time to display strings,
 * and turning a JWT payload into a string map. Each picker walks a fixed chain of sources and
 * returns the first non-blank value, or "-" if none has one. The masking and shortening helpers
 * feed briefMeForLog, and msToDateCN feeds mapVip.
 */
package com.dormerex.NewTuner.ui.settings

import android.app.Application
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import com.dormerex.NewTuner.data.auth.ProfileStore
import com.dormerex.NewTuner.data.auth.TokenStore
import com.dormerex.NewTuner.data.remote.MeResp
import com.google.gson.Gson
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.net.ssl.SSLHandshakeException
import org.json.JSONObject
import retrofit2.HttpException

// Helpers of MemberDetailViewModel that handle forced logout, classify errors, pick display names and ids,
// mask personal data, map VIP levels and decode token claims.
class MemberDetailViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Passes the caller's reason on to requireReloginAfterCleanup, together with a fixed
     * user-facing message.
     */
    internal suspend fun forceLogoutWithBackup(reason: String) {
        requireReloginAfterCleanup(reason, "登录状态已失效，请重新登录")
    }

    internal fun isNetworkUnreachable(t: Throwable): Boolean =
        t is UnknownHostException || t is ConnectException || t is SocketTimeoutException
            || t is SSLHandshakeException

    /**
     * A throwable that is not an HttpException gives null here, and null is not in the set, so the
     * result is false.
     */
    internal fun isAuth401or403(t: Throwable): Boolean =
        (t as? HttpException)?.code() in setOf(401, 403)

    /**
     * The identity nickname comes first, then the member nickname, then the member username, then
     * the preferred username. A field that is blank counts the same as a null one.
     */
    internal fun pickNickname(snap: ProfileStore.Snapshot): String =
        snap.identity.nickname?.takeIf { it.isNotBlank() }
            ?: snap.member.nickname?.takeIf { it.isNotBlank() }
            ?: snap.member.username?.takeIf { it.isNotBlank() }
            ?: snap.identity.preferredUsername?.takeIf { it.isNotBlank() }
            ?: "-"

    /**
     * The token username is checked only after both profile names. The raw uid or sub is used only
     * as a last resort before "-".
     */
    internal fun pickUserId(tokens: TokenStore.Tokens?, snap: ProfileStore.Snapshot): String =
        snap.identity.preferredUsername?.takeIf { it.isNotBlank() }
            ?: snap.member.username?.takeIf { it.isNotBlank() }
            ?: tokens?.username?.takeIf { it.isNotBlank() }
            ?: snap.identity.uid?.takeIf { it.isNotBlank() }
            ?: snap.identity.sub?.takeIf { it.isNotBlank() }
            ?: "-"

    internal fun pickSub(snap: ProfileStore.Snapshot): String =
        snap.identity.sub?.takeIf { it.isNotBlank() }
            ?: snap.identity.uid?.takeIf { it.isNotBlank() }
            ?: "-"

    /**
     * Builds a single summary line in which the sub is shortened, the email and phone are masked,
     * and the avatar is cut to 32 characters. Any value that is missing prints as "-".
     */
    private fun briefMeForLog(me: MeResp): String {
        val sub = me.sub ?: me.user_id ?: me.uid ?: (me.user?.uid)
        val name = me.name ?: me.nickName ?: (me.user?.name) ?: "-"
        val picture = me.picture ?: me.avatarUrl ?: (me.user?.avatarUrl)
        val provider = (me.providers?.firstOrNull()?.name)
            ?: (me.providers?.firstOrNull()?.type)
            ?: me.provider_type
            ?: me.loginType
            ?: (me.user?.provider)
        val email = (me.email) ?: extractFromRaw("email", me)
        val phone = (me.phone_number) ?: extractFromRaw("phone_number", me)
        val preferred = me.preferred_username ?: extractFromRaw("preferred_username", me) ?: "-"

        return "sub=${shorten(sub)}, name=${name}, preferred=${preferred}, email=${maskEmail(email)}, phone=${maskPhone(phone)}, avatar=${picture?.take(32) ?: "-"}, provider=${provider ?: "-"}"
    }

    /**
     * Reads the key from Gson's JSON form of the MeResp, so it sees only what Gson writes for that
     * object. optString returns "" for an absent key, and the takeIf calls turn that into null.
     * Any exception also gives null.
     */
    private fun extractFromRaw(key: String, me: MeResp): String? {
        return try {
            val json = Gson().toJson(me)
            val obj = JSONObject(json)
            when (key) {
                "email" -> obj.optString("email").takeIf { it.isNotBlank() }
                "phone_number" -> (obj.optString("phone_number").takeIf { it.isNotBlank() } ?: obj.optString("mobile").takeIf { it.isNotBlank() } ?: obj.optString("phone"))?.takeIf { it.isNotBlank() }
                "preferred_username" -> (obj.optString("preferred_username").takeIf { it.isNotBlank() } ?: obj.optString("username"))?.takeIf { it.isNotBlank() }
                else -> null
            }
        } catch (_: Throwable) { null }
    }

    private fun shorten(s: String?): String {
        if (s.isNullOrBlank()) return "-"
        // A 20-character id keeps its first 6 and last 6 characters around an ellipsis. Ids of up
        // to 12 characters are returned unchanged.
        return if (s.length <= 12) s else (s.take(6) + "…" + s.takeLast(6))
    }

    private fun maskEmail(e: String?): String {
        if (e.isNullOrBlank() || !e.contains("@")) return "-"
        val idx = e.indexOf("@")
        val u = e.substring(0, idx)
        val d = e.substring(idx)
        val shown = if (u.length <= 2) u.first().toString() else u.take(2)
        return shown + "***" + d
    }

    internal fun maskPhone(p: String?): String {
        if (p.isNullOrBlank()) return "-"
        // Non-digits are dropped first. A leading "0086", "086" or "86" is stripped only if more
        // than 11 digits remain. For example, "8612345678901" becomes "12345678901".
        val digits = p.filter { it.isDigit() }.let {
            when {
                it.startsWith("0086") && it.length > 11 -> it.substring(4)
                it.startsWith("086") && it.length > 11 -> it.substring(3)
                it.startsWith("86") && it.length > 11 -> it.substring(2)
                else -> it
            }
        }
        return when {
            // For example, "12345678901" becomes "123****8901".
            digits.length >= 11 -> digits.substring(0, 3) + "****" + digits.takeLast(4)
            digits.length >= 7 -> digits.substring(0, 3) + "****" + digits.takeLast(4)
            // With fewer than 7 digits, only the last four are shown.
            digits.isNotEmpty() -> "****" + digits.takeLast(4)
            else -> "-"
        }
    }

    private fun appVersionName(): String {
        return try {
            val application = getApplication<Application>()
            // A null or blank version name, or any failure during the lookup, yields "0.0.0".
            val versionName = application.packageManager.getPackageInfo(application.packageName, 0).versionName
            (versionName ?: "").ifBlank { "0.0.0" }
        } catch (_: Throwable) {
            "0.0.0"
        }
    }

    /*
     * 构造状态展示与翻译的工具方法
     * 作用：
     *  - mapVip：根据 level 与到期时间统一映射人类可读标题与到期文案。
     *  - isNetworkUnreachable：区分“离线/超时/证书失败”。
     *  - isAuth401or403：判断远端是否返回鉴权失败（401/403）。
     *  - maskEmail/maskPhone/shorten：生成脱敏后的展示文本；appVersionName：读取应用版本名。
     *  - msToDateCN：把毫秒时间戳转成本地可读日期字符串，用于 VIP 到期文案。
     *  - decodeJwtClaims：解析访问令牌 claims。
     */
    internal fun mapVip(level: Int?, endMs: Long?): Pair<String, String> {
        val now = System.currentTimeMillis()
        // Only level 0 with an end time still in the future counts as a temporary VIP. Level 0
        // with a past end time gets the ordinary title.
        val hasEffectiveVip = (level == 0 && endMs != null && endMs > now)
        val title = when {
            level == null -> "未知错误(-10)"
            hasEffectiveVip -> "临时VIP会员"
            level == 0 -> "普通会员"
            level == 1 || level == 2 -> "付费订阅"
            level == 9 -> "永久会员"
            else -> "未知错误(-11)"
        }
        // An expiry date is shown only for an effective temporary VIP or for levels 1 and 2. Every
        // other case, including a null endMs, shows "-".
        val expire = if (hasEffectiveVip || (level == 1 || level == 2)) {
            endMs?.let { "订阅到期时间：" + msToDateCN(it) } ?: "订阅到期时间：-"
        } else "订阅到期时间：-"
        return title to expire
    }

    private fun msToDateCN(ms: Long): String {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe. The
        // fixed Asia/Shanghai zone keeps the printed date the same whatever the device's time zone
        // is.
        val sdf = SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA)
        sdf.timeZone = TimeZone.getTimeZone("Asia/Shanghai")
        return sdf.format(Date(ms))
    }

    private fun decodeJwtClaims(jwt: String?): Map<String, String> {
        if (jwt.isNullOrBlank()) return emptyMap()
        return try {
            val parts = jwt.split(".")
            // Only the second dot-separated segment, the payload, is decoded. The signature is
            // never checked.
            if (parts.size < 2) return emptyMap()
            val payload = parts[1]
            // Both decoders use the URL-safe alphabet, and the Android flags accept a payload
            // without padding.
            val b64 = if (Build.VERSION.SDK_INT >= 26) Base64.getUrlDecoder().decode(payload) else android.util.Base64.decode(payload, android.util.Base64.URL_SAFE or android.util.Base64.NO_PADDING or android.util.Base64.NO_WRAP)
            val text = String(b64, Charsets.UTF_8)
            val json = JSONObject(text)
            val map = mutableMapOf<String, String>()
            json.keys().forEach { k ->
                val v = json.opt(k)
                // JSON nulls are skipped. Nested objects and numbers are kept as their toString
                // text.
                if (v != null && v != JSONObject.NULL) {
                    map[k] = v.toString()
                }
            }
            map
        } catch (_: Throwable) {
            // Any failure while decoding or parsing gives an empty map, the same result as a
            // missing token.
            emptyMap()
        }
    }
}
