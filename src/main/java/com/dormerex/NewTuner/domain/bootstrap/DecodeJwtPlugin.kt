package com.dormerex.NewTuner.domain.bootstrap

import java.util.Base64
import org.json.JSONObject

/** Reads (vip, exp in ms, sub) from a JWT payload without verifying it; the last token is cached. */
object DecodeJwtPlugin {

    @Volatile private var cache: Pair<String, Triple<Int?, Long?, String?>>? = null

    fun getCachedOrDecode(token: String): Triple<Int?, Long?, String?> {
        cache?.takeIf { it.first == token }?.let { return it.second }
        val claims = JSONObject(String(Base64.getUrlDecoder().decode(token.split(".")[1].trimEnd('=')), Charsets.UTF_8))
        val out = Triple(
            claims.optInt("vip", -1).takeIf { it >= 0 },
            claims.optLong("exp", 0L).takeIf { it > 0 }?.times(1000L),
            claims.optString("sub").takeIf { it.isNotBlank() }
        )
        cache = token to out
        return out
    }
}
