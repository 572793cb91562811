/*
 * Reads, writes and clears the signed-in account's tokens and login flags in the app DataStore.
 * save writes a Tokens record and switches the flags to logged in. clear removes the token keys,
 * the user id and the logged-in flag, then sets the logged-out flag. read builds a Tokens only
 * when an access token is present, and hasBothTokens builds on read.
 */
package com.dormerex.NewTuner.data.auth

import android.content.Context
import androidx.datastore.preferences.core.edit
import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.appDataStore
import kotlinx.coroutines.flow.first

/**
 * 登录令牌存取：与 AuthAfterLogin 共用 DataStore 中的 ACCT_* 键。
 */
class TokenStore(context: Context) {

    private val ds = context.applicationContext.appDataStore

    data class Tokens(
        val sub: String?,
        val accessToken: String,
        val refreshToken: String?,
        val tokenType: String,
        val expiresIn: Long,
        val username: String?,
        val email: String?,
        val phone: String?
    )

    /** Null when no access token is stored. */
    suspend fun read(): Tokens? {
        val p = ds.data.first()
        /**
         * A blank access token counts as missing, so read returns null instead of a record with an
         * empty token.
         */
        val access = p[PrefKeys.ACCT_ACCESS_TOKEN_STR]?.takeIf { it.isNotBlank() } ?: return null
        /**
         * A missing token type defaults to "Bearer" and a missing expiry to 0.
         */
        return Tokens(
            p[PrefKeys.ACCT_SUB_STR],
            access,
            p[PrefKeys.ACCT_REFRESH_TOKEN_STR],
            p[PrefKeys.ACCT_TOKEN_TYPE_STR] ?: "Bearer",
            p[PrefKeys.ACCT_EXPIRES_IN_LONG] ?: 0L,
            p[PrefKeys.ACCOUNT_USERNAME],
            p[PrefKeys.ACCT_EMAIL_STR],
            p[PrefKeys.ACCT_PHONE_STR]
        )
    }

    /** Null optional fields remove their keys, so nothing of an earlier account lingers. */
    suspend fun save(t: Tokens) {
        ds.edit { p ->
            p[PrefKeys.ACCT_ACCESS_TOKEN_STR] = t.accessToken
            p[PrefKeys.ACCT_TOKEN_TYPE_STR] = t.tokenType
            p[PrefKeys.ACCT_EXPIRES_IN_LONG] = t.expiresIn
            p[PrefKeys.IS_LOGGED_IN_BOOL] = true
            // The logged-in and logged-out flags are kept exclusive: save sets one and removes the
            // other, and clear does the reverse.
            p.remove(PrefKeys.IS_LOGGED_OUT_BOOL)
            t.sub?.let { p[PrefKeys.ACCT_SUB_STR] = it } ?: p.remove(PrefKeys.ACCT_SUB_STR)
            t.refreshToken?.let { p[PrefKeys.ACCT_REFRESH_TOKEN_STR] = it } ?: p.remove(PrefKeys.ACCT_REFRESH_TOKEN_STR)
            // Unlike the other optional fields, a null username leaves any stored ACCOUNT_USERNAME
            // in place.
            t.username?.let { p[PrefKeys.ACCOUNT_USERNAME] = it }
            t.email?.let { p[PrefKeys.ACCT_EMAIL_STR] = it } ?: p.remove(PrefKeys.ACCT_EMAIL_STR)
            t.phone?.let { p[PrefKeys.ACCT_PHONE_STR] = it } ?: p.remove(PrefKeys.ACCT_PHONE_STR)
        }
    }

    suspend fun clear() {
        ds.edit { p ->
            listOf(
                PrefKeys.ACCT_ACCESS_TOKEN_STR, PrefKeys.ACCT_REFRESH_TOKEN_STR, PrefKeys.ACCT_SUB_STR,
                PrefKeys.ACCT_TOKEN_TYPE_STR, PrefKeys.ACCT_EMAIL_STR, PrefKeys.ACCT_PHONE_STR
            ).forEach { p.remove(it) }
            p.remove(PrefKeys.ACCT_EXPIRES_IN_LONG)
            // ACCOUNT_USERNAME is not in the removed keys, so the stored name survives a clear.
            p.remove(PrefKeys.ACCT_USER_ID_LONG)
            p.remove(PrefKeys.IS_LOGGED_IN_BOOL)
            p[PrefKeys.IS_LOGGED_OUT_BOOL] = true
        }
    }

    companion object {
        /**
         * True only when a non-blank access token and a non-blank refresh token are both stored,
         * because read returns null without the access token.
         */
        suspend fun hasBothTokens(context: Context): Boolean =
            TokenStore(context).read()?.refreshToken?.isNotBlank() == true
    }
}

/** The prefs store the login flags and tokens live in (the app's "settings" DataStore). */
internal val Context.tunerDataStore get() = appDataStore
