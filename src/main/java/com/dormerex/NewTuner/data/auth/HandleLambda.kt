/*
 * Runs the steps that follow a successful login for one token response: it stores the tokens,
 * calls the member bootstrap endpoint, then writes identity, member profile, display name and VIP
 * data locally. Each step logs a tagged event through AppLog, with identifiers cut down by
 * obfTail. Failures in token saving, bootstrap, identity saving, member merge or the data-store
 * write are rethrown and stop the later steps. Avatar sync and VIP restore failures are only
 * logged. The public extension returns the work as a suspend lambda, so nothing runs until the
 * caller invokes it in a CoroutineScope.
 */
package com.dormerex.NewTuner.data.auth

import android.app.Application

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

import com.dormerex.NewTuner.core.DeviceId
import com.dormerex.NewTuner.data.appDataStore
import com.dormerex.NewTuner.data.remote.CloudBaseService
import com.dormerex.NewTuner.data.remote.TokenResp
import com.dormerex.NewTuner.domain.bootstrap.AvatarBootstrapSync
import com.dormerex.NewTuner.logging.AppLog
import com.dormerex.NewTuner.utils.TimeCompat

import kotlinx.coroutines.CoroutineScope

private const val TAG = "AuthAfterLogin"

// Post-login pipeline: persist tokens, bootstrap the member, store identity and profile,
// sync the avatar, write display/VIP prefs and try a VIP restore.
private suspend fun CoroutineScope.handle(app: Application, loginName: String?, token: TokenResp) {

    // A new TokenStore is built on each call, while the profile store comes from its shared
    // getInstance.
    val store = TokenStore(app)
    val profileStore = ProfileStore.getInstance(app)
    val deviceId = DeviceId.get(app)
    // T is a short alias for AuthAfterLogin, used for its logging helpers and JWT decoding.
    val T = AuthAfterLogin

    AppLog.i(
        TAG,
        T.opts("L0:start", mapOf("hasLn" to T.bool(loginName), "ttyp" to (token.token_type ?: "Bearer"), "exp" to token.expires_in))
    ) { "l0 begin" }

    // Tokens are saved first, and a failure is rethrown, so no later step runs without stored
    // tokens. A null sub is stored as "" and a null token_type as "Bearer".
    runCatching {
        store.save(
            TokenStore.Tokens(
                token.sub ?: "",
                token.access_token,
                token.refresh_token,
                token.token_type ?: "Bearer",
                token.expires_in.toLong(),
                loginName,
                null,
                null
            )
        )
    }.onSuccess {
        AppLog.i(
            TAG,
            T.opts("L1:tk:ok", mapOf("subTail" to T.obfTail(token.sub), "ttyp" to (token.token_type ?: "Bearer"), "exp" to token.expires_in))
        ) { "tk ok" }
    }.onFailure { t ->
        AppLog.w(TAG, T.opts("L1:tk:err", mapOf("why" to (t.message ?: "-")))) { "tk err" }
        throw t
    }

    // The bootstrap time is logged only at 100 ms or more. For example, 250 ms logs "L2 took
    // 250ms", while 80 ms logs nothing.
    val t0 = System.currentTimeMillis()
    val bs = try {
        // The header always uses the "Bearer " prefix, whatever token_type the response carried.
        val resp = CloudBaseService.member.bootstrap("Bearer ${token.access_token}", deviceId)
        val dt = System.currentTimeMillis() - t0
        if (dt >= 100) AppLog.i(TAG, T.opts("time:L2", mapOf("dt" to dt))) { "L2 took ${dt}ms" }
        resp
    } catch (t: Throwable) {
        AppLog.w(TAG, T.opts("L2:bt:err", mapOf("why" to (t.message ?: "-")))) { "bt err" }
        throw t
    }

    val prof = bs.profile
    val vip  = bs.vip
    AppLog.i(
        TAG,
        T.opts(
            "L2:bt:ok",
            mapOf(
                "hasProf" to (prof != null),
                "vipLvl"  to (vip?.level ?: 0),
                "vipEnd"  to (vip?.end_at ?: "")
            )
        )
    ) { "bt ok" }

    // Blank strings count as absent, so a blank sub falls through to the subject decoded from the
    // access token.
    val tokenSub = token.sub?.takeIf { it.isNotBlank() }
    val jwtSub = T.decodeSubFromJwt(token.access_token)

    val subRaw = (tokenSub ?: jwtSub)?.takeIf { it.isNotBlank() }
    val uid    = bs.identity?.uid?.takeIf { it.isNotBlank() }
    // The bootstrap uid wins over the token subject. With uid "u1" and sub "s1", finalId is "u1"
    // and the conflict warning below fires.
    val finalId = uid ?: subRaw

    AppLog.i(
        TAG,
        T.opts(
            "L2.5:id:src",
            mapOf(
                "tok" to T.bool(tokenSub),
                "jwt" to T.bool(jwtSub),
                "btUid" to T.bool(uid),
                "finalFrom" to when {
                    // These branches follow the same precedence as finalId, so the log names where
                    // finalId came from.
                    uid != null -> "bt"
                    tokenSub != null -> "tok"
                    jwtSub != null -> "jwt"
                    else -> "none"
                }
            )
        )
    ) { "id src" }

    // A mismatch only logs a warning, and login continues with the uid.
    if (uid != null && subRaw != null && uid != subRaw) {
        AppLog.w(
            TAG,
            T.opts("L3:id:conflict", mapOf("subTail" to T.obfTail(subRaw), "uidTail" to T.obfTail(uid)))
        ) { "id conflict" }
    }
    // A missing id is logged but not fatal, so saveSubAndUidFromAuth below then gets nulls.
    if (finalId == null) {
        AppLog.w(TAG, AppLog.Opts(null, null, null, null, "L3:id:none")) { "id missing" }
    }

    runCatching {
        profileStore.saveSubAndUidFromAuth(subRaw, finalId)
    }.onSuccess {
        // The stored values are read back, so the log shows what was actually persisted rather
        // than what was passed in.
        val snapshot = profileStore.readNow()
        AppLog.i(
            TAG,
            T.opts(
                "L3:id:ok",
                mapOf("subTail" to T.obfTail(snapshot.identity.sub), "uidTail" to T.obfTail(snapshot.identity.uid))
            )
        ) { "pf id persisted" }
    }.onFailure { t ->
        AppLog.w(
            TAG,
            T.opts(
                "L3:id:err",
                mapOf(
                    "why"    to (t.message ?: "-"),
                    "subTail" to T.obfTail(subRaw),
                    "uidTail" to T.obfTail(finalId)
                )
            )
        ) { "pf id persist failed" }
        throw t
    }

    // This must use the same order as nn below, or the logged source would name the wrong field.
    val dnSrc = when {
        !prof?.nickname.isNullOrBlank() -> "nn"
        !prof?.username.isNullOrBlank() -> "un"
        !loginName.isNullOrBlank() -> "ln"
        else -> "none"
    }

    // For example, nickname "  " with username "amy" gives "amy" and dnSrc "un". If every
    // candidate is blank, the result is "".
    val nn = prof?.nickname
        ?.takeIf { it.isNotBlank() }
        ?: prof?.username?.takeIf { it.isNotBlank() }
        ?: loginName?.takeIf { it.isNotBlank() }
        ?: ""

    val vipLevel = vip?.level
    // vipEndMs is null when end_at is absent or the conversion gives null.
    val vipEndMs = vip?.end_at?.let { TimeCompat.isoToEpochMillis(it) }
    val avatarUrl = prof?.avatar_url

    // Levels 0 and 9, and a null level (treated as 0), are exempt. Any other level without an end
    // time only logs a warning.
    if ((vipLevel ?: 0) != 0 && (vipLevel ?: 0) != 9 && vipEndMs == null) {
        AppLog.w(
            TAG,
            T.opts("L3:vip:bad", mapOf("lvl" to vipLevel, "rawTail" to T.obfTail(vip?.end_at, 10)))
        ) { "vip bad" }
    }

    runCatching {
        // The username falls back to loginName. The nickname argument is always nn, so it is never
        // null.
        profileStore.mergeMember(
            prof?.username ?: loginName,
            prof?.email,
            nn,
            prof?.phone,
            prof?.avatar_url,
            vipLevel,
            vipEndMs
        )
    }.onSuccess {
        AppLog.i(
            TAG,
            T.opts("L3:pf:ok", mapOf("un" to T.bool(prof?.username ?: loginName), "nn" to T.bool(nn)))
        ) { "pf ok" }
    }.onFailure { t ->
        AppLog.w(TAG, T.opts("L3:pf:err", mapOf("why" to (t.message ?: "-")))) { "pf err" }
        throw t
    }

    // This step is best-effort: a failure is logged and the pipeline continues.
    runCatching {
        AvatarBootstrapSync.syncAfterBootstrap(app, avatarUrl)
    }.onFailure { t ->
        AppLog.w(TAG, T.opts("L3:avtSync:err", mapOf("why" to (t.message ?: "-")))) { "avatar sync after login failed" }
    }

    // display_name is always written, even as "". The VIP keys are removed when their values are
    // null, so an earlier session's values do not remain.
    try {
        app.appDataStore.edit { p ->
            p[stringPreferencesKey("display_name")] = nn
            if (vipLevel != null) p[intPreferencesKey("vip_level")] = vipLevel
            else p.remove(intPreferencesKey("vip_level"))
            if (vipEndMs != null) p[longPreferencesKey("vip_end_ms")] = vipEndMs
            else p.remove(longPreferencesKey("vip_end_ms"))
        }
        AppLog.i(
            TAG,
            T.opts(
                "L4:ds:ok",
                mapOf(
                    "dnTail" to T.obfTail(nn, 8),
                    "dnSrc"  to dnSrc,
                    "v"      to (vipLevel ?: 0),
                    "ve"     to vipEndMs
                )
            )
        ) { "ds ok" }
    } catch (t: Throwable) {
        AppLog.w(TAG, T.opts("L4:ds:err", mapOf("why" to (t.message ?: "-")))) { "ds err" }
        throw t
    }

    runCatching {
        // This runs after the VIP prefs above are written to the same data store it receives. A
        // failure is logged and not rethrown.
        val applied = VipRestoreGuard.maybeRestoreByVip(app, app.appDataStore)
        AppLog.i(TAG, T.opts("L5:B2", mapOf("ap" to (if (applied) "y" else "n")))) {
            "B2 apply/" + (if (applied) "y" else "n")
        }
    }.onFailure { t ->
        AppLog.w(TAG, T.opts("L5:B2:err", mapOf("why" to (t.message ?: "-")))) { "B2 soft-fail" }
    }

    AppLog.i(TAG, T.opts("L9:done", mapOf("dnTail" to T.obfTail(nn, 8), "v" to (vipLevel ?: 0)))) { "l9 done" }
}

/**
 * Inside the returned lambda, the CoroutineScope receiver is the innermost one, so the call
 * resolves to the private suspend handle above, not to this function.
 */
internal fun AuthAfterLogin.handle(app: Application, loginName: String?, token: TokenResp): suspend CoroutineScope.() -> Unit {
    return {
        handle(app, loginName, token)
    }
}
