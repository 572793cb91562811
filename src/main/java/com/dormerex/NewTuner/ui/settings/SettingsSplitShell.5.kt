/*
 * Runs the right-hand detail pane of the split settings screen: a NavHost that starts on a
 * Placeholder page and holds the account, about, notation, temperament, tuner-style, log and
 * preset pages. A launched effect turns the requested route name into navigation. Usually that
 * goes through syncToDetailStack, which leaves only Placeholder below the target. For a pending
 * Login or MemberDetail entry slide it calls navigate directly instead. Each new
 * entrySlideRequestId starts a request: it freezes the target name, re-arms the one-shot slide and
 * re-initializes the mask flags. While such a request is pending, the Placeholder page is covered
 * with the page background until a real page is reached, or until the 300 ms fallback runs.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import com.dormerex.NewTuner.logging.AppLog
import com.dormerex.NewTuner.ui.about.FaqPage
import com.dormerex.NewTuner.ui.about.FeaturePage
import com.dormerex.NewTuner.ui.about.LegalPage
import com.dormerex.NewTuner.ui.about.LibrariesPage
import com.dormerex.NewTuner.ui.theme.pageBg
import com.dormerex.NewTuner.ui.theme.textSecondary
import kotlinx.coroutines.delay

/**
 * 设置页右侧详情导航宿主
 *
 * 功能说明：
 * - 通过 NavHost 显示左侧选中项对应的详情页，Placeholder 为起始占位页
 * - 将 desiredDetailRouteName 同步到右侧导航栈
 * - 进入 Login/MemberDetail 时提供一次性的入场滑动动画，并用占位遮罩避免空白
 */
@Composable
private fun RightDetailNavHost(
    controller: NavHostController,
    model: SettingsViewModel,
    backgroundColor: Color,
    desiredDetailRouteName: String?,
    onRouteChange: (String) -> Unit,
    readyToSync: Boolean,
    forceRootEpoch: Int,
    entrySlideRequestId: Int,
    onConsumeEntrySlide: () -> Unit,
    entrySlideTargetName: String? = null,
    padding: Dp,
    spacing: Dp,
    temperamentViewModel: TemperamentLeaveCoordinatorViewModel,
    modifier: Modifier = Modifier,
    store: DataStore<Preferences>,
    memberSubscriptionViewModel: MemberSubscriptionViewModel,
    memberDetailViewModel: MemberDetailViewModel,
    settingsPresetsViewModel: SettingsPresetsViewModel
) {
    // 入场滑动动画消费标志（防止重复消费）
    var entrySlideConsumed by rememberSaveable { mutableStateOf(false) }
    // Keyed on the request id, so the target name is captured when a new id arrives. Later changes
    // to entrySlideTargetName under the same id are ignored.
    val entrySlideTarget = remember(entrySlideRequestId) { entrySlideTargetName }
    // 每次新的 entrySlideRequestId 到来时重置为未消费
    LaunchedEffect(entrySlideRequestId) { entrySlideConsumed = false }
    // 仅对登录/会员详情使用入场滑动动画
    val canEntrySlideThisRequest =
        (!entrySlideConsumed) && (entrySlideTarget == "Login" || entrySlideTarget == "MemberDetail")
    // At most one of these two flags is true, and each gates the slide lambdas of its own
    // destination below.
    val entrySlideToLogin = canEntrySlideThisRequest && entrySlideTarget == "Login"
    val entrySlideToMemberDetail = canEntrySlideThisRequest && entrySlideTarget == "MemberDetail"

    // 一次性消费：当右侧当前路由到达入场目标（Login 或 MemberDetail）时，置 consumed=true。
    val currentEntry by controller.currentBackStackEntryAsState()
    // Held as State, so every push or pop on controller recomposes this function and restarts the
    // effects keyed on the route.
    val currentRoute = currentEntry?.destination?.route

    LaunchedEffect(entrySlideRequestId, currentRoute, canEntrySlideThisRequest, entrySlideTarget) {
        // Reads the live back stack entry through the delegate rather than the value captured as a
        // key.
        val route = currentEntry?.destination?.route
        if (canEntrySlideThisRequest && route == entrySlideTarget) {
            // 等下一帧再消费，确保动画至少拿到一次 entry
            withFrameNanos { }
            entrySlideConsumed = true
            // Lets the caller clear its pending request; the flag set just above already stops
            // further slides for this id.
            onConsumeEntrySlide()
        }
    }

    // 占位提示保底计时：进入 Login/MemberDetail 时，到达非占位页后延迟解除。
    val placeholderHintHoldRequestKey = entrySlideRequestId
    // True exactly when the frozen target is Login or MemberDetail; null or any other route gives
    // false.
    val shouldHoldPlaceholderHint = (entrySlideTarget != null && entrySlideTarget.isNotEmpty()) &&
            (entrySlideTarget == "Login" || entrySlideTarget == "MemberDetail")

    // Keyed on the request id, so each new request re-initializes it to shouldHoldPlaceholderHint
    // instead of restoring the old value.
    var hidePlaceholderHint by rememberSaveable(
        placeholderHintHoldRequestKey
    ) { mutableStateOf(shouldHoldPlaceholderHint) }
    // A route change restarts this effect and cancels any pending delay. The flag therefore clears
    // only if Placeholder stays on top for one frame plus 452 ms.
    LaunchedEffect(
        placeholderHintHoldRequestKey,
        currentEntry?.destination?.route,
        shouldHoldPlaceholderHint
    ) {
        // 没有要进入的详情页时立即解除
        if (!shouldHoldPlaceholderHint) {
            hidePlaceholderHint = false
            return@LaunchedEffect
        }
        // With no entry or route yet, nothing happens until the next route change restarts the
        // effect.
        val cur = currentEntry ?: return@LaunchedEffect
        val curRoute = cur.destination?.route ?: return@LaunchedEffect
        // Only the Placeholder route leads on to the timed clear; any other route leaves the flag
        // as it is.
        if (curRoute != "Placeholder") return@LaunchedEffect

        withFrameNanos { }
        delay(452L)
        hidePlaceholderHint = false
    }

    // 占位页遮罩：仅当 entrySlideTarget 为 Login/MemberDetail 时初始为 true，每个请求重新初始化。
    val placeholderBlockInitialRequestKey = entrySlideRequestId
    // Starts true only for Login/MemberDetail requests and is re-initialized for each request id.
    // While true, the Placeholder page shows a blank background instead of the hint text.
    var maskPlaceholderForEntry by rememberSaveable(
        placeholderBlockInitialRequestKey
    ) { mutableStateOf(shouldHoldPlaceholderHint) }
    var placeholderHintHoldDone by rememberSaveable(placeholderBlockInitialRequestKey) {
        mutableStateOf(
            false
        )
    }
    // 保底：300ms 后仍停留在 Placeholder，则解除遮罩（避免空白）
    LaunchedEffect(placeholderBlockInitialRequestKey) {
        // Keyed on the request id alone, so this timer runs once per request and route changes do
        // not restart it.
        if (!shouldHoldPlaceholderHint) return@LaunchedEffect
        delay(300L)
        // Read after the delay from live state, so navigation during the 300 ms counts. Example:
        // the stack is still on Placeholder 300 ms after the request, so a warning is logged and
        // the mask is dropped.
        val currentPlaceholderRoute = currentEntry?.destination?.route
        if (currentPlaceholderRoute == "Placeholder") {
            AppLog.w("SettingsNav") {
                "[entrySlide] still on Placeholder after 300ms, unmask to avoid blank. target=${entrySlideTarget ?: "<null>"} requestId=$entrySlideRequestId"
            }
            maskPlaceholderForEntry = false
        }
    }

    // 到达非占位页后解除遮罩；Login/MemberDetail 请求额外延迟 452ms。
    val entrySlideKey = entrySlideRequestId
    // Same test as shouldHoldPlaceholderHint, remembered per request id. It decides whether
    // arrival on a real page is followed by the extra wait.
    val holdMaskThisRequest = remember(entrySlideKey) {
        entrySlideTarget == "Login" || entrySlideTarget == "MemberDetail"
    }

    // The mask flag is also a key, so once the mask is cleared here or by the 300 ms timer, a
    // restart exits at the first check.
    LaunchedEffect(
        entrySlideKey,
        currentEntry?.destination?.route,
        maskPlaceholderForEntry
    ) {
        if (!maskPlaceholderForEntry) return@LaunchedEffect
        val cur = currentEntry ?: return@LaunchedEffect
        val curRoute = cur.destination?.route ?: return@LaunchedEffect

        // 仍在 Placeholder 时不处理
        if (curRoute == "Placeholder") return@LaunchedEffect

        withFrameNanos { }
        if (holdMaskThisRequest) {
            // 452 ms is longer than the 420 ms slide tween, so the outgoing Placeholder stays
            // covered while the slide runs.
            delay(452L)
        }
        // Clearing the flag recomposes the Placeholder page: the overlay goes and the hint text
        // comes back.
        maskPlaceholderForEntry = false
    }

    // 已消费的 forceRootEpoch，同一轮只消费一次
    var lastForcedRootEpoch by rememberSaveable { mutableStateOf(-1) }

    // Placeholder 作为起始占位页
    NavHost(
        navController = controller,
        startDestination = "Placeholder",
        modifier = modifier
    ) {
        // Login slides in from the right and out to the left, with pops reversed, only while
        // entrySlideToLogin is true. A null result leaves the NavHost default transition in use.
        composable(
            "Login",
            enterTransition = {
                if (entrySlideToLogin) {
                    slideIntoContainer(
                        towards = AnimatedContentTransitionScope.SlideDirection.Left,
                        animationSpec = tween(durationMillis = 420)
                    )
                } else null
            },
            exitTransition = {
                if (entrySlideToLogin) {
                    slideOutOfContainer(
                        towards = AnimatedContentTransitionScope.SlideDirection.Left,
                        animationSpec = tween(durationMillis = 420)
                    )
                } else null
            },
            popEnterTransition = {
                if (entrySlideToLogin) {
                    slideIntoContainer(
                        towards = AnimatedContentTransitionScope.SlideDirection.Right,
                        animationSpec = tween(durationMillis = 420)
                    )
                } else null
            },
            popExitTransition = {
                if (entrySlideToLogin) {
                    slideOutOfContainer(
                        towards = AnimatedContentTransitionScope.SlideDirection.Right,
                        animationSpec = tween(durationMillis = 420)
                    )
                } else null
            }
        ) {
            // Success and register go through onRouteChange, so the sync effect replaces Login
            // above Placeholder. Forgot-password is pushed on top of Login directly, so popping
            // returns to Login.
            LoginPage(
                padding = padding,
                onLoginSuccess = { onRouteChange("MemberDetail") },
                onRegisterClick = { onRouteChange("Register") },
                onForgotPasswordClick = {
                    controller.navigate("ForgotPassword") { launchSingleTop = true }
                }
            )
        }

        composable("Register") {
            RegisterPage(
                padding = padding,
                onRegisterSuccess = { onRouteChange("MemberDetail") },
                onLoginClick = { onRouteChange("Login") }
            )
        }

        composable("ForgotPassword") {
            ForgotPasswordPage(
                padding = padding
            )
        }

        // Same one-shot slide rule as Login, gated by entrySlideToMemberDetail.
        composable(
            "MemberDetail",
            enterTransition = {
                if (entrySlideToMemberDetail) {
                    slideIntoContainer(
                        towards = AnimatedContentTransitionScope.SlideDirection.Left,
                        animationSpec = tween(durationMillis = 420)
                    )
                } else null
            },
            exitTransition = {
                if (entrySlideToMemberDetail) {
                    slideOutOfContainer(
                        towards = AnimatedContentTransitionScope.SlideDirection.Left,
                        animationSpec = tween(durationMillis = 420)
                    )
                } else null
            },
            popEnterTransition = {
                if (entrySlideToMemberDetail) {
                    slideIntoContainer(
                        towards = AnimatedContentTransitionScope.SlideDirection.Right,
                        animationSpec = tween(durationMillis = 420)
                    )
                } else null
            },
            popExitTransition = {
                if (entrySlideToMemberDetail) {
                    slideOutOfContainer(
                        towards = AnimatedContentTransitionScope.SlideDirection.Right,
                        animationSpec = tween(durationMillis = 420)
                    )
                } else null
            }
        ) {
            // Avatar, delete-account and subscription first call refreshIfStale on the shared
            // subscription view model, then route through onRouteChange. The device page is pushed
            // above MemberDetail.
            MemberDetailPage(
                store = store,
                padding = padding,
                onAvatarClick = {
                    memberSubscriptionViewModel.refreshIfStale()
                    onRouteChange("MemberAvatar")
                },
                onDeviceClick = { controller.navigate("DeviceLogin") { launchSingleTop = true } },
                onDeleteAccountClick = {
                    memberSubscriptionViewModel.refreshIfStale()
                    onRouteChange("DeleteAccount")
                },
                onChangePasswordClick = { onRouteChange("ChangePassword") },
                onMemberSubscriptionClick = {
                    memberSubscriptionViewModel.refreshIfStale()
                    onRouteChange("MemberSubscription")
                },
                onBack = { controller.popBackStack() }
            )
        }

        composable("MemberAvatar") {
            MemberAvatarPage(
                backgroundColor = backgroundColor,
                padding = padding
            )
        }

        composable("MemberSubscription") {
            // Receives the same view model instance that MemberDetail refreshes before routing
            // here.
            MemberSubscriptionPage(
                padding = padding,
                onBack = { controller.popBackStack() },
                onGoLogin = { onRouteChange("Login") },
                viewModel = memberSubscriptionViewModel
            )
        }

        composable("ChangePassword") {
            ChangePasswordPage(
                padding = padding,
                onBack = { controller.popBackStack() },
                onChangePasswordSuccess = { controller.popBackStack() }
            )
        }

        // In this graph DeviceLogin is entered only by a direct push from MemberDetail, so both
        // its exits pop back to that entry.
        composable("DeviceLogin") {
            DeviceLoginPage(
                padding = padding,
                onBack = { controller.popBackStack() },
                onLoginSuccess = { controller.popBackStack() }
            )
        }

        composable("DeleteAccount") {
            DeleteAccountPage(
                store = store,
                padding = padding,
                onBack = { controller.popBackStack() }
            )
        }

        composable("Placeholder") {
            // 占位页：两种含义互斥
            // 1) maskPlaceholderForEntry=true：用页面背景遮住占位内容，避免闪现提示；
            // 2) 否则：显示「选择左侧项目」提示；
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(pageBg),
                contentAlignment = Alignment.Center
            ) {
                if (!maskPlaceholderForEntry) {
                    Text(
                        text = "选择左侧项目以查看详情",
                        color = textSecondary
                    )
                }

                // 遮罩层：不依赖 hidePlaceholderHint。
                if (maskPlaceholderForEntry) {
                    // matchParentSize and a high zIndex make the overlay cover the whole Box above
                    // any other child.
                    Box(
                        modifier = Modifier
                            .matchParentSize()
                            .zIndex(999f)
                            .background(pageBg)
                    )
                }
            }
        }

        composable("Notation") {
            NotationSettingsPage(
                backgroundColor = backgroundColor,
                padding = padding
            )
        }

        composable("Temperament") {
            TemperamentSettingsPage(
                padding = padding,
                spacing = spacing,
                viewModel = temperamentViewModel
            )
        }

        composable("TunerStyle") {
            TunerStyleScreen(
                backgroundColor,
                padding
            )
        }

        composable("About") {
            AboutPage(
                modifier = Modifier,
                viewModel = model,
                onOpenPage = { route ->
                    if (route.isBlank()) {
                        // A blank route is passed to selectAboutItem, then the right stack is
                        // reset to just Placeholder.
                        model.selectAboutItem(route)
                        syncToDetailStack(controller, "Placeholder", "Placeholder")
                    } else if (route == "about_notation_adapt") {
                        // “音名适配”为全局设置页，使用右侧详情栈跳转
                        onRouteChange("Notation")
                    } else {
                        // Other routes are pushed directly, so they must name a destination in
                        // this graph such as AboutFeature; navigate throws for an unknown route.
                        model.openAboutPage(route)
                        controller.navigate(route) { launchSingleTop = true }
                    }
                }
            )
        }

        composable("AboutFeature") {
            FeaturePage(aboutViewModel = model, padding = padding)
        }

        composable("AboutFaq") {
            FaqPage(aboutViewModel = model)
        }

        composable("AboutLegal") {
            LegalPage(aboutViewModel = model)
        }

        composable("AboutLibraries") {
            LibrariesPage(aboutViewModel = model)
        }

        composable("Logs") {
            // The snackbar state and scope are remembered inside this destination, so they last
            // only while the Logs entry is composed.
            LogsPage(
                snackbarHostState = remember { SnackbarHostState() },
                snackbarScope = rememberCoroutineScope(),
                showTopBar = false
            )
        }

        composable("Presets") {
            SettingsPresetsPage(
                viewModel = settingsPresetsViewModel,
                backgroundColor = backgroundColor,
                padding = padding
            )
        }
    }

    // 当 detailRoute 被写入后，将最终跳转目标落到 NavController

    // 说明：用“请求+消费”模型，避免重复监听或遗漏。
    run {
        // A new forceRootEpoch restarts the sync even when the desired name is unchanged.
        // canEntrySlideThisRequest and entrySlideTarget are not keys, so the block sees their
        // values from the composition that last restarted it.
        LaunchedEffect(readyToSync, desiredDetailRouteName, forceRootEpoch) {
            if (!readyToSync) return@LaunchedEffect

            // Example: desired null, epoch 3 and lastForcedRootEpoch -1 give true, so the target
            // becomes Placeholder and 3 is recorded; a later run with epoch 3 gives false. Because
            // the stored value starts at -1, any other first epoch counts as new.
            val requestForceReset =
                desiredDetailRouteName.isNullOrEmpty() && forceRootEpoch != lastForcedRootEpoch
            val desired =
                if (desiredDetailRouteName.isNullOrEmpty()) "Placeholder" else desiredDetailRouteName
            // When the stack already shows the desired route, nothing navigates and only the epoch
            // is recorded.
            val currentRoute = controller.currentDestination?.route

            // 进入 Login/MemberDetail：直接 navigate 让 NavHost 产生实际的“入场动画”；其它目标用 syncToDetailStack
            if (currentRoute != desired) {
                // True only for a pending Login/MemberDetail slide whose frozen target is the
                // route requested now; any other route goes to syncToDetailStack.
                val shouldUseEntrySlide =
                    canEntrySlideThisRequest && desired == entrySlideTarget
                if (shouldUseEntrySlide) {
                    controller.navigate(desired) {
                        // Leaves the stack as Placeholder plus the target, the same shape
                        // syncToDetailStack produces.
                        popUpTo("Placeholder") { inclusive = false }
                        launchSingleTop = true
                        restoreState = false
                    }
                    // Set in the same step as navigate, so the request is used up before the
                    // arrival effect sees the new route.
                    entrySlideConsumed = true
                    onConsumeEntrySlide()
                    // Skipping the epoch record here has no effect: a forced reset needs an empty
                    // name, which maps to Placeholder and never equals a Login/MemberDetail
                    // target.
                    return@LaunchedEffect
                }
                syncToDetailStack(controller, desired, "Placeholder")
            }

            // 本请求为强制重置根时，记录已消费的 epoch
            if (requestForceReset) {
                lastForcedRootEpoch = forceRootEpoch
            }
        }
    }

}

/**
 * 根据条件进行导航
 */
private fun syncToDetailStack(
    controller: NavHostController,
    desired: String,
    placeholderBase: String
) {
    // A route missing from the graph makes the call a no-op and leaves the stack unchanged.
    controller.graph.findNode(desired) ?: return

    // 行为：切到对应详情，只保留根占位

    // 目标即根占位时直接回到根占位
    if (desired == placeholderBase) {
        // Pops everything above the placeholder. launchSingleTop then keeps the existing
        // Placeholder instead of pushing a duplicate.
        controller.navigate(placeholderBase) {
            // popUpTo with no options is non-inclusive and saves nothing, so entries above the
            // base are dropped with their state.
            popUpTo(placeholderBase) {}
            launchSingleTop = true
            restoreState = false
        }
        return
    }

    // Example: a stack of Placeholder, MemberDetail and ChangePassword with desired Logs ends as
    // Placeholder then Logs.
    controller.navigate(desired) {
        popUpTo(placeholderBase) {}
        launchSingleTop = true
        // State saved earlier for the target is not restored, so the target page starts fresh.
        restoreState = false
    }
}
