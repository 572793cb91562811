package com.dormerex.NewTuner.ui.welcome

import android.content.Context

/** 判断版本文件是否就绪 */
internal fun isVersionFilesOk(ctx: Context, verToShow: Int?): Boolean =
    isLegalFilesReady(ctx, verToShow!!)
