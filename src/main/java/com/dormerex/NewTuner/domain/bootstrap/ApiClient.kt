package com.dormerex.NewTuner.domain.bootstrap

import android.content.Context
import com.dormerex.NewTuner.core.DeviceId
import com.dormerex.NewTuner.data.auth.TokenStore
import com.dormerex.NewTuner.data.remote.CloudBaseService
import com.dormerex.NewTuner.data.remote.RefreshTokenReq

/**
 * Session entry for the member pre-fetch: login() renews the stored session with its refresh token
 * and keeps the new tokens in TokenStore.
 */
object ApiClient {

    data class LoginData(val token: String?, val mqtt_user: String?, val mqtt_pass: String?, val expires: Long?)
    data class LoginResp(val data: LoginData?)

    @Volatile lateinit var context: Context
        private set

    fun bindContext(ctx: Context) {
        context = ctx.applicationContext
    }

    val service = Service()

    class Service {
        /** Throws when there is no stored session or the server refuses the refresh token. */
        suspend fun login(): LoginResp {
            val store = TokenStore(context)
            val old = store.read() ?: error("UNAUTHENTICATED")
            val refresh = old.refreshToken?.takeIf { it.isNotBlank() } ?: error("UNAUTHENTICATED")
            val t = CloudBaseService.member.refreshToken(RefreshTokenReq(refresh_token = refresh), DeviceId.get(context))
            store.save(old.copy(accessToken = t.access_token, refreshToken = t.refresh_token ?: refresh, expiresIn = t.expires_in.toLong()))
            return LoginResp(LoginData(t.access_token, null, null, System.currentTimeMillis() + t.expires_in * 1000L))
        }
    }
}
