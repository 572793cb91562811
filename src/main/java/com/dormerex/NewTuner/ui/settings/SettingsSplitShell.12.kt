/*
 * Wraps each settings detail destination of a navigation graph in a shared single-pane scaffold
 * whose top bar carries a back button that calls navigateUp on the given controller. Route names
 * are mapped to numeric depths so that a move between two routes can be classed as forward or
 * backward. The slide helpers build enter and exit transitions from a 420 ms tween. The scaffold
 * turns off window insets on both the app bar and the content, so the only top offset comes from
 * topPadding.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.AnimatedContentTransitionScope.SlideDirection
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.dormerex.NewTuner.ui.theme.pageBg
import com.dormerex.NewTuner.ui.theme.textPrimary
import com.dormerex.NewTuner.ui.utils.PlainIconButton

/**
 * Registers a detail page destination that shows [content] in a single-pane
 * scaffold titled after [route], with a back button that navigates up.
 */
private fun NavGraphBuilder.detailPage(
    route: SettingsDetailRoute,
    controller: NavHostController,
    showAvatar: Boolean,
    actions: @Composable RowScope.() -> Unit,
    content: @Composable () -> Unit,
) {
    // The destination is keyed by the enum constant's name, the same string that routeDepthName
    // later parses back with valueOf.
    composable(route.name) {
        // topPadding is fixed at 0.dp for every detail page, so the top bar sits flush with the
        // top of the destination.
        SinglePaneDetailScaffold(
            title = routeTitle(route),
            onBack = { controller.navigateUp() },
            topPadding = 0.dp,
            showAvatar = showAvatar,
            actions = actions,
        ) {
            content()
        }
    }
}

/**
 * A move counts as forward only when the target is strictly deeper; equal depths, such as two
 * unknown routes both at depth 1, count as backward.
 */
private fun isForward(from: String?, to: String?): Boolean {
    val d1 = routeDepthName(from)
    val d2 = routeDepthName(to)
    return d2 > d1
}

// Unknown route names count as depth 1.
private fun routeDepthName(name: String?): Int {
    // A null name and "list" both map to depth 0, the lowest level.
    if (name == null) return 0
    if (name == "list") return 0
    // valueOf throws for a name outside SettingsDetailRoute, and runCatching turns that into depth
    // 1, so a move from "list" to an unknown name gives 1 > 0 and counts as forward.
    return runCatching { SettingsDetailRoute.valueOf(name) }
        .fold(onSuccess = { routeDepth(it) }, onFailure = { 1 })
}

/**
 * Both slide helpers use the same 420 ms tween, so a paired enter and exit finish together.
 */
private fun AnimatedContentTransitionScope<*>.slideInto(
    dir: SlideDirection,
): EnterTransition = slideIntoContainer(dir, tween(420))

private fun AnimatedContentTransitionScope<*>.slideOut(
    dir: SlideDirection,
): ExitTransition = slideOutOfContainer(dir, tween(420))

/**
 * Single-pane scaffold with a top app bar showing the detail page title.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun SinglePaneDetailScaffold(
    title: String,
    onBack: () -> Unit,
    topPadding: Dp,
    showBack: Boolean = true,
    showAvatar: Boolean = false,
    actions: @Composable RowScope.() -> Unit = { if (showAvatar) AvatarOverflowMenu() },
    content: @Composable () -> Unit,
) {
    // With zero content insets, the inner padding covers only the top bar's height.
    val noInsets = WindowInsets(0)
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(title) },
                modifier = Modifier.padding(top = topPadding),
                navigationIcon = {
                    if (showBack) {
                        // The back button is drawn only when showBack is true; the default actions
                        // show AvatarOverflowMenu only when showAvatar is set.
                        PlainIconButton(
                            onClick = onBack,
                            icon = {
                                Icon(
                                    Icons.AutoMirrored.Filled.ArrowBack,
                                    contentDescription = "返回",
                                )
                            },
                        )
                    }
                },
                actions = actions,
                windowInsets = WindowInsets(0),
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = pageBg,
                    scrolledContainerColor = pageBg,
                    navigationIconContentColor = textPrimary,
                    titleContentColor = textPrimary,
                    actionIconContentColor = textPrimary,
                ),
            )
        },
        containerColor = pageBg,
        contentWindowInsets = noInsets,
    ) { inner ->
        Box(
            Modifier
                .fillMaxSize()
                .padding(inner)
                .background(pageBg)
        ) {
            // The content fills the padded box below the bar, on the same pageBg color as the bar.
            content()
        }
    }
}
