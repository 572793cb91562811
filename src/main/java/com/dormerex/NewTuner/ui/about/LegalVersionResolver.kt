/*
 * Resolves a legal-document version by scanning file names in either the writable filesDir/legal
 * directory or the bundled assets/legal directory. Both entry points send their name lists to one
 * shared routine, so a version counts only when both the privacy and the agreement file exist for
 * it.
 */
package com.dormerex.NewTuner.ui.about

import android.content.Context
import java.io.File

/**
 * 扫描目录解析 privacy_vN.html / agreement_vN.html 中的 N 值。
 *
 * privacy 和 agreement 取公共版本号集合中的最大值，而不是分开取最大。
 */
object LegalVersionResolver {
    private val PRIVACY_RE = Regex("""^privacy_v(\d+)\.html$""")
    private val AGREEMENT_RE = Regex("""^agreement_v(\d+)\.html$""")

    fun extractVersion(name: String): Int? {
        // A digit run too large for Int makes toIntOrNull return null, so that name yields no
        // version.
        PRIVACY_RE.matchEntire(name)?.groupValues?.getOrNull(1)?.toIntOrNull()?.let { return it }
        AGREEMENT_RE.matchEntire(name)?.groupValues?.getOrNull(1)?.toIntOrNull()?.let { return it }
        return null
    }

    /** 读写目录版本号（filesDir/legal/）。 */
    fun resolveFromFilesDir(ctx: Context): Int? {
        // A missing directory makes list() return null, which becomes an empty list and so a null
        // version.
        val names = File(ctx.filesDir, "legal").list()?.toList() ?: emptyList()
        return resolveCommonMaxVersion(names)
    }

    /** 内置兜底版本号（assets/legal/）。 */
    fun resolveFromAssets(ctx: Context): Int? {
        val names = ctx.assets.list("legal")?.toList() ?: emptyList()
        return resolveCommonMaxVersion(names)
    }

    /** 取 privacy ∩ agreement 公共版本的最大值。 */
    private fun resolveCommonMaxVersion(names: List<String>): Int? {
        val p = names.mapNotNull {
            PRIVACY_RE.matchEntire(it)?.groupValues?.getOrNull(1)?.toIntOrNull()
        }.toSet()
        val a = names.mapNotNull {
            AGREEMENT_RE.matchEntire(it)?.groupValues?.getOrNull(1)?.toIntOrNull()
        }.toSet()
        // Example: privacy versions {1,2,3} and agreement versions {1,2} give 2; disjoint sets
        // give null.
        val common = p.intersect(a)
        return common.maxOrNull()
    }

}
