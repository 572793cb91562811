/*
 * Decides whether the welcome screen may request a splash ad by reading the launch count, the
 * member flag and the last impression time from the app DataStore; recordImpression writes the
 * time that the next decision checks against.
 */
package com.dormerex.NewTuner.ad

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.appDataStore
import com.dormerex.NewTuner.ui.settings.RememberIsVipCollector
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow

/**
 * 欢迎页开屏广告的请求策略。
 *
 * - 会员（与设置页同一判定，见 [RememberIsVipCollector]）不请求广告。
 * - 前 [FREE_LAUNCHES] 次启动不请求；启动计数在重置设置时保留（见 resetWelcomeLaunchCount）。
 * - 上次展示后 [MIN_INTERVAL_MS] 内不再请求。
 */
object WelcomeAdPolicy {
    private const val FREE_LAUNCHES = 1
    private const val MIN_INTERVAL_MS = 10 * 60_000L

    /**
     * Counts this launch, then decides. Called once per welcome screen.
     */
    suspend fun shouldRequestAd(ctx: Context): Boolean {
        // The count goes up before any check, so members and free launches are counted too; prefs
        // is the snapshot taken after this edit.
        val prefs = ctx.appDataStore.edit { p ->
            p[PrefKeys.WELCOME_LAUNCH_COUNT] = (p[PrefKeys.WELCOME_LAUNCH_COUNT] ?: 0) + 1
        }
        if (flow { RememberIsVipCollector<Preferences>(this).emit(prefs) }.first()) return false
        // With FREE_LAUNCHES = 1, the first launch (count 1) never requests, and the second launch
        // (count 2) may request.
        if ((prefs[PrefKeys.WELCOME_LAUNCH_COUNT] ?: 0) <= FREE_LAUNCHES) return false
        val lastShownAt = prefs[PrefKeys.WELCOME_AD_LAST_IMPRESSION_MS] ?: return true
        // With MIN_INTERVAL_MS = 600,000, an impression 9 minutes ago blocks the request, and one
        // 10 or more minutes ago allows it.
        return System.currentTimeMillis() - lastShownAt >= MIN_INTERVAL_MS
    }

    suspend fun recordImpression(ctx: Context) {
        ctx.appDataStore.edit { it[PrefKeys.WELCOME_AD_LAST_IMPRESSION_MS] = System.currentTimeMillis() }
    }
}
