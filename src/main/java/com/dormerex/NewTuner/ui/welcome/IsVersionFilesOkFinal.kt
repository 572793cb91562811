package com.dormerex.NewTuner.ui.welcome

import android.content.Context

/** 最终检查版本文件是否就绪 */
internal fun isVersionFilesOkFinal(ctx: Context, verToShow: Int?): Boolean =
    isLegalFilesReady(ctx, verToShow!!)
