/*
 * Delegates to TrustedTime.verifyAndPersist with the given context and returns its result
 * unchanged.
 */
package com.dormerex.NewTuner.ui.welcome

import android.content.Context
import com.dormerex.NewTuner.utils.TrustedTime

internal suspend fun verifyTrustedTime(context: Context): TrustedTime.Result =
    TrustedTime.verifyAndPersist(context)
