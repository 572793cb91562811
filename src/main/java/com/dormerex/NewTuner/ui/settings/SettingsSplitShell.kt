package com.dormerex.NewTuner.ui.settings

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.navigation.NavDestination

/** 导航日志标签。 */
private const val NAVTAG = "SettingsNav"

/** 设置列表页路由。 */
private const val ROUTE_LIST = "list"

/** 入场遮罩保持时长与滑入时长（毫秒）。 */
private const val ENTRY_MASK_HOLD_MS = 352L + 100L
/**
 * Worked values: the mask is held 352 + 100 = 452 ms and the slide runs 320 + 100 = 420 ms, so the
 * mask outlasts the slide by 32 ms.
 */
private const val ENTRY_SLIDE_MS = 320L + 100L
/** 底部覆盖层额外占用的高度，默认 0。 */
val LocalBottomOverlayExtra = staticCompositionLocalOf { 0.dp }
/** 二、三级详情页到其所属路由链（父页面在前）的映射。 */
private val DETAIL_ROUTE_CHAINS: Map<SettingsDetailRoute, List<SettingsDetailRoute>> = mapOf(
    SettingsDetailRoute.MemberAvatar to listOf(
        SettingsDetailRoute.MemberDetail,
        SettingsDetailRoute.MemberAvatar,
    ),
    SettingsDetailRoute.MemberSubscription to listOf(
        SettingsDetailRoute.MemberDetail,
        SettingsDetailRoute.MemberSubscription,
    ),
    SettingsDetailRoute.ChangePassword to listOf(
        SettingsDetailRoute.MemberDetail,
        SettingsDetailRoute.ChangePassword,
    ),
    SettingsDetailRoute.DeleteAccount to listOf(
        SettingsDetailRoute.MemberDetail,
        SettingsDetailRoute.DeleteAccount,
    ),
    SettingsDetailRoute.DeviceLogin to listOf(
        SettingsDetailRoute.MemberDetail,
        SettingsDetailRoute.DeviceLogin,
    ),
    SettingsDetailRoute.Register to listOf(
        SettingsDetailRoute.Login,
        SettingsDetailRoute.Register,
    ),
    SettingsDetailRoute.ForgotPassword to listOf(
        SettingsDetailRoute.Login,
        SettingsDetailRoute.ForgotPassword,
    ),
    SettingsDetailRoute.AboutFeature to listOf(
        SettingsDetailRoute.About,
        SettingsDetailRoute.AboutFeature,
    ),
    SettingsDetailRoute.AboutFaq to listOf(
        SettingsDetailRoute.About,
        SettingsDetailRoute.AboutFaq,
    ),
    SettingsDetailRoute.AboutLibraries to listOf(
        SettingsDetailRoute.About,
        SettingsDetailRoute.AboutLibraries,
    ),
)

/** 取 [NavDestination.route] 作为目的地标识；没有 route 时退回 `id`。 */
private fun NavDestination.routeOrId(): String = route ?: id.toString()

/** 按 [LocalBottomOverlayExtra] 生成仅含底部的内边距。 */
@Composable
fun rememberBottomOverlayPadding(): PaddingValues {
    // Without an enclosing provider this reads the 0.dp default, so the padding is zero. Being
    // static, a changed provided value recomposes the whole provided subtree.
    val extra = LocalBottomOverlayExtra.current
    return PaddingValues(bottom = extra)
}

/**
 * Applies the same bottom extra as rememberBottomOverlayPadding directly to this modifier. It must
 * be called from composition because it reads a CompositionLocal.
 */
@Composable
fun Modifier.bottomOverlayPadding(): Modifier {
    val extra = LocalBottomOverlayExtra.current
    return this.padding(bottom = extra)
}
