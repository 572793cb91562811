/*
 * Stores the result of a successful login in the app's preference DataStore and then calls a
 * further handler. handle runs on the IO dispatcher and makes two separate edits. The first sets
 * the login flags, the tokens and a numeric user id, which falls back to the JWT "sub" claim when
 * no user is present. The second stores the display name and the VIP level with its expiry. It
 * then logs a redacted summary and invokes handle(app, loginName, token) with the current
 * coroutine scope.
 */
package com.dormerex.NewTuner.data.auth

import android.app.Application
import android.util.Base64
import androidx.datastore.preferences.core.edit
import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.remote.TokenResp
import com.dormerex.NewTuner.logging.AppLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

object AuthAfterLogin {

    private const val TAG = "AuthAfterLogin"

    /**
     * Keeps only the last keep characters behind an ellipsis, so "abcdefghij" with keep 6 gives
     * "…efghij". Strings of keep characters or fewer come back whole.
     */
    internal fun obfTail(s: String?, keep: Int = 6): String? {
        if (s == null) return null
        return if (s.length <= keep) s else "…${s.takeLast(keep)}"
    }

    /**
     * Reports only whether a value is present: null and blank strings give false, and any other
     * value gives true.
     */
    internal fun bool(v: Any?): Boolean = when (v) {
        null -> false
        is String -> v.isNotBlank()
        else -> true
    }

    internal fun opts(key: String, extras: Map<String, Any?> = emptyMap()): AppLog.Opts =
        AppLog.Opts(key = key, minIntervalMs = 1200L, extras = extras)

    /**
     * 从 JWT 的 AccessToken(一般) 解码出 sub（通常是 user_id）
     * - 无第三方依赖
     * - 失败返回 null（调用方可决定跳过写入）
     */
    internal fun decodeSubFromJwt(jwt: String?): String? {
        return try {
            if (jwt.isNullOrBlank()) return null
            val parts = jwt.split(".")
            if (parts.size < 2) return null

            // base64url -> base64
            var p = parts[1].replace('-', '+').replace('_', '/')
            // Restores stripped padding. A 22-character segment gets (4 - 2) % 4 = 2 "=" signs,
            // while a 24-character segment gets (4 - 0) % 4 = 0.
            val pad = (4 - (p.length % 4)) % 4
            p += "=".repeat(pad)

            val bytes = Base64.decode(p, Base64.DEFAULT)
            val payload = String(bytes, Charsets.UTF_8)
            // optString yields an empty string for a missing claim, and takeIf turns that into
            // null.
            JSONObject(payload).optString("sub").takeIf { it.isNotBlank() }
        } catch (_: Throwable) {
            null
        }
    }

    suspend fun handle(app: Application, token: TokenResp, loginName: String?) {
        withContext(Dispatchers.IO) {
            app.tunerDataStore.edit { p ->
                p[PrefKeys.IS_LOGGED_IN_BOOL] = true
                p.remove(PrefKeys.IS_LOGGED_OUT_BOOL)

                // token（服务端给哪个就写哪个）
                token.access_token?.takeIf { it.isNotBlank() }?.let { p[PrefKeys.ACCT_ACCESS_TOKEN_STR] = it }
                token.refresh_token?.takeIf { it.isNotBlank() }?.let { p[PrefKeys.ACCT_REFRESH_TOKEN_STR] = it }

                // user_id：优先用 UserResp.uid
                val uid = token.user?.uid
                if (uid != null) {
                    p[PrefKeys.ACCT_USER_ID_LONG] = uid
                } else {
                    // 没有 user -> 尝试从 access_token 的 sub 解析
                    val sub = decodeSubFromJwt(token.access_token)?.toLongOrNull()
                    if (sub == null) {
                        // user_id 找不到就不要写入（避免写 0/空）
                        p.remove(PrefKeys.ACCT_USER_ID_LONG)
                    } else {
                        p[PrefKeys.ACCT_USER_ID_LONG] = sub
                    }
                }
            }

            // username
            val display = token.user?.displayName
            // Uses a non-blank display name, then a non-blank login name, else empty. Empty
            // removes the stored username below.
            val displayName = (display?.takeIf { it.isNotBlank() }
                ?: loginName?.takeIf { it.isNotBlank() }).orEmpty()

            val vipLevel: Int? = token.user?.vipLevel

            // vip_end_at (UTC ISO) -> epoch ms
            val vipEndMs: Long? = token.user?.vipEndAt
                ?.let(TimeMs::parseUtcIsoToEpochMs)

            app.tunerDataStore.edit { p ->
                if (displayName.isNotBlank()) p[PrefKeys.ACCOUNT_USERNAME] = displayName
                else p.remove(PrefKeys.ACCOUNT_USERNAME)

                // now is read inside the edit, so the expiry check uses the time of this write.
                val now = System.currentTimeMillis()
                // VIP 9 has no expiry; VIP 0 is only kept while its end time lies in the future
                when {
                    vipLevel == null -> {
                        p.remove(PrefKeys.VIP_LEVEL)
                        p.remove(PrefKeys.VIP_EXPIRES_AT_MS)
                    }
                    vipLevel == 9 -> {
                        p[PrefKeys.VIP_LEVEL] = 9
                        p.remove(PrefKeys.VIP_EXPIRES_AT_MS)
                    }
                    vipLevel == 0 -> {
                        // An end time one hour ahead keeps level 0 with that expiry. A past or
                        // unparsed end time clears both keys.
                        if (vipEndMs != null && vipEndMs > now) {
                            p[PrefKeys.VIP_LEVEL] = 0
                            p[PrefKeys.VIP_EXPIRES_AT_MS] = vipEndMs
                        } else {
                            p.remove(PrefKeys.VIP_LEVEL)
                            p.remove(PrefKeys.VIP_EXPIRES_AT_MS)
                        }
                    }
                    else -> {
                        p[PrefKeys.VIP_LEVEL] = vipLevel
                        if (vipEndMs != null) {
                            p[PrefKeys.VIP_EXPIRES_AT_MS] = vipEndMs
                        }
                    }
                }
            }

            // The log shows only the tails of the names and whether each token is present.
            AppLog.d(
                "$TAG.applyLogin",
                opts("$TAG.applied", mapOf("has_user" to (token.user != null)))
            ) { "applying token -> prefs (account_name=${obfTail(loginName)}, display=${obfTail(token.user?.displayName)}, access_token=${bool(token.access_token)}, refresh_token=${bool(token.refresh_token)})" }
            // Then the full pipeline (TokenStore, bootstrap, profile, VIP restore) in HandleLambda.kt.
            handle(app, loginName, token).invoke(this)
        }
    }
}
