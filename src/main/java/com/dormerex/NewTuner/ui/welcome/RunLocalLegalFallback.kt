/*
 * Runs the local legal fallback with confirmed0, or confirmedVersion when confirmed0 is null.
 */
package com.dormerex.NewTuner.ui.welcome

import android.content.Context

/** 回退到本地兜底 */
internal suspend fun runLocalLegalFallback(
    ctx: Context,
    confirmed0: Int?,
    confirmedVersion: Int?
) {
    fallbackToLocalLegal(
        ctx,
        confirmed0 ?: confirmedVersion
    )
}
