/*
 * Finds the highest version N for which both privacy_vN.html and agreement_vN.html exist in
 * assets/legal, and caches it.
 */
package com.dormerex.NewTuner.ui.welcome

import android.content.Context

// 本地法律资源版本解析：
// 扫 assets/legal/ 下所有 privacy_v{N}.html / agreement_v{N}.html，取两者交集里的最大 N，并缓存结果。
internal object LocalLegalVersionResolver {
    @Volatile private var cached: Int? = null

    private val PRIVACY_RE = Regex("^privacy_v(\\d+)\\.html$")
    private val AGREEMENT_RE = Regex("^agreement_v(\\d+)\\.html$")

    fun get(ctx: Context): Int? {
        cached?.let { return it }
        return runCatching {
            val names = ctx.assets.list("legal")?.toList() ?: emptyList()
            val privacy = names.mapNotNull { PRIVACY_RE.matchEntire(it)?.groupValues?.getOrNull(1)?.toIntOrNull() }.toSet()
            val agreement = names.mapNotNull { AGREEMENT_RE.matchEntire(it)?.groupValues?.getOrNull(1)?.toIntOrNull() }.toSet()
            // For example, privacy 1,2,3 and agreement 2,3,4 give 3. If there is no common version
            // the result is null, and cached stays null, so that case and any thrown exception are
            // rescanned on the next call.
            privacy.intersect(agreement).maxOrNull()
        }.onSuccess { result ->
            cached = result
        }.getOrNull()
    }
}
