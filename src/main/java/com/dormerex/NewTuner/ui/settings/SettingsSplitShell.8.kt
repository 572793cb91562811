/*
 * Hosts the single-pane settings navigation: a NavHost that always starts at "list", plus
 * LaunchedEffects that move the back stack to the requested detail route once readyToSync is true.
 * Three pieces of remembered state tie the effects together: a pending no-animation target, a
 * one-shot flag for the first animated entry slide, and a mask that keeps the list hidden while a
 * seeded entry route is pushed. The private helpers at the end only read or write these
 * MutableState values.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.currentBackStackEntryAsState
import kotlinx.coroutines.delay

@Composable
private fun SinglePaneNavHost(
    controller: NavHostController,
    settingsViewModel: SettingsViewModel,
    containerColor: Long,
    horizontalPadding: Float,
    topPadding: Float,
    onBack: () -> Unit,
    desiredDetailRouteName: String?,
    onNavigate: (String) -> Unit,
    readyToSync: Boolean,
    forceRootEpoch: Int,
    onConsumeEntrySlide: () -> Unit,
    animationsEnabled: Boolean,
    refreshEpoch: Int,
    visibleRoute: String? = null,
    temperamentLeaveCoordinatorViewModel: TemperamentLeaveCoordinatorViewModel,
    modifier: Modifier = Modifier,
    store: DataStore<Preferences>,
    memberSubscriptionViewModel: MemberSubscriptionViewModel,
    memberDetailViewModel: MemberDetailViewModel,
    settingsPresetsViewModel: SettingsPresetsViewModel,
    onDismiss: () -> Unit
) {
    // 🛠️ 核心参数和状态提取
    val noAnimationTargetRoute = remember { mutableStateOf<String?>(null) }
    // Animated navigation is on only when animations are enabled and no no-animation sync is
    // pending; while noAnimationTargetRoute holds "MemberDetail", this is false even with
    // animations on.
    val effectiveInitialNavigate = animationsEnabled && readNoAnimTarget(noAnimationTargetRoute) == null
    // Captures visibleRoute on first composition and again only when refreshEpoch changes, so
    // later visibleRoute changes in the same epoch are ignored.
    val seedRoute = remember(refreshEpoch) { visibleRoute }
    val consumeInitialEntrySlideInOnce = rememberSaveable { mutableStateOf(false) }
    // Each new refreshEpoch resets the consumed flag, so the entry slide can play once for the new
    // seed.
    LaunchedEffect(refreshEpoch) { setEntrySlideConsumed(consumeInitialEntrySlideInOnce, false) }
    // Only a "Login" or "MemberDetail" seed counts; a null, empty or other seed leaves the list
    // unmasked.
    val isPersistedEntrySeeded = !seedRoute.isNullOrEmpty() && (seedRoute == "Login" || seedRoute == "MemberDetail")
    
    val maskListUntilEntryTransitionDone = rememberSaveable(refreshEpoch) {
        mutableStateOf(isPersistedEntrySeeded)
    }
    val maskListLogicalClearedAfterLeavingList = rememberSaveable(refreshEpoch) {
        mutableStateOf(false)
    }
    // Not keyed by refreshEpoch, so once set it survives later epochs and saved-state restore.
    val detailScreenEntryScrollAttachApplied = rememberSaveable { mutableStateOf(false) }

    val navBackStackEntry = controller.currentBackStackEntryAsState()
    val currentRoute = currentEntry(navBackStackEntry)?.destination?.route

    // 列表遮罩：停在 list 时保持；离开 list 后等一帧（需要动画时再等 entryMaskHoldMs）再撤除，
    // 之后若回到 list 则立即撤除。
    val entryMaskHoldMs = 452L
    // Restarts when the route, the mask flag or the animation mode changes; once the mask is
    // false, every run returns at once.
    LaunchedEffect(
        currentRoute,
        readMaskListForEntry(maskListUntilEntryTransitionDone),
        effectiveInitialNavigate
    ) {
        if (!readMaskListForEntry(maskListUntilEntryTransitionDone)) return@LaunchedEffect
        val activeRoute = currentEntry(navBackStackEntry)?.destination?.route ?: return@LaunchedEffect
        // While on list, the mask stays until the route has left list once; on a return after
        // that, it is dropped immediately.
        if (activeRoute == "list") {
            if (readMaskLeftListOnce(maskListLogicalClearedAfterLeavingList)) {
                setMaskListForEntry(maskListUntilEntryTransitionDone, false)
            }
            return@LaunchedEffect
        }
        // Recorded before suspending, so a return to list that cancels and restarts this effect
        // still clears the mask.
        setMaskLeftListOnce(maskListLogicalClearedAfterLeavingList, true)
        // Wait one frame so the destination composes before the list is revealed.
        withFrameNanos { }
        if (effectiveInitialNavigate) {
            // When animating, hold 452 ms longer so the list stays hidden under the entry
            // transition.
            delay(entryMaskHoldMs)
        }
        setMaskListForEntry(maskListUntilEntryTransitionDone, false)
    }

    // 🛠️ 注入子图（子路由）定义
    NavHost(
        navController = controller,
        startDestination = "list", // 默认从预缓存干净的 list 起，依靠静默同步拉起正确视图
        modifier = modifier
    ) {
        // The mask state object itself is passed in, so the graph reads the same value these
        // effects clear.
        buildSinglePaneGraph(
            controller,
            effectiveInitialNavigate,
            settingsViewModel,
            onNavigate,
            onBack,
            onDismiss,
            horizontalPadding,
            maskListUntilEntryTransitionDone,
            store,
            memberSubscriptionViewModel,
            containerColor,
            topPadding,
            temperamentLeaveCoordinatorViewModel,
            settingsPresetsViewModel,
            this
        )
    }

    // Starts at -1, so the first forceRootEpoch compares as not yet consumed unless it is also -1.
    val consumedRestoreForceEpoch = rememberSaveable { mutableStateOf(-1) }

    // 首次进入的目标页落地后，等一帧再标记入场滑入已消费
    LaunchedEffect(refreshEpoch, currentRoute) {
        val activeRoute = currentEntry(navBackStackEntry)?.destination?.route
        // Fires only when the active route equals the seed and is one of the two entry routes;
        // with seed "Login" and route "list", nothing happens.
        if (!readEntrySlideConsumed(consumeInitialEntrySlideInOnce) &&
            !seedRoute.isNullOrEmpty() &&
            activeRoute == seedRoute &&
            (activeRoute == "Login" || activeRoute == "MemberDetail")
        ) {
            withFrameNanos { }
            setEntrySlideConsumed(consumeInitialEntrySlideInOnce, true)
        }
    }

    // ── 第一阶段：立即静默同步路由到正确详情基座，防主动返回"空白" ──
    // 仅在 readyToSync 开启时，根据传入的 desiredDetailRouteName 同步路径；forceRootEpoch 变化且无目标时回到 list。
    LaunchedEffect(readyToSync, desiredDetailRouteName, forceRootEpoch) {
        // Nothing syncs before readyToSync; the effect reruns when it turns true.
        if (!readyToSync) return@LaunchedEffect

        // True when forceRootEpoch differs from the last consumed value and no detail target is
        // given, meaning a request to return to the root.
        val forceEntryFramedRestoreSeedThisEpoch =
            forceRootEpoch != readConsumedForceEpoch(consumedRestoreForceEpoch) &&
                desiredDetailRouteName.isNullOrEmpty()

        val destinationRoute =
            if (desiredDetailRouteName.isNullOrEmpty()) "list" else desiredDetailRouteName!!

        val effectiveCurrentRoute = controller.currentDestination?.route
        // 首次挂载且目标就是 list（普通首启）时不做导航，只记下已挂载。
        if (!readInitialAttachDone(detailScreenEntryScrollAttachApplied) &&
            destinationRoute == "list" &&
            desiredDetailRouteName.isNullOrEmpty() &&
            !forceEntryFramedRestoreSeedThisEpoch
        ) {
            setInitialAttachDone(detailScreenEntryScrollAttachApplied, true)
            if (forceEntryFramedRestoreSeedThisEpoch) {
                setConsumedForceEpoch(consumedRestoreForceEpoch, forceRootEpoch)
            }
            return@LaunchedEffect
        }
        // If the stack is already on the destination, it does not navigate, but the force epoch
        // may still be consumed below.
        if (effectiveCurrentRoute != destinationRoute) {
            // The seed route is pushed with animation only before its entry slide is consumed.
            val shouldPushOnlyOnceAfterFreshStart =
                !readEntrySlideConsumed(consumeInitialEntrySlideInOnce) &&
                    !seedRoute.isNullOrEmpty() &&
                    destinationRoute == seedRoute &&
                    (destinationRoute == "Login" || destinationRoute == "MemberDetail")

            if (shouldPushOnlyOnceAfterFreshStart) {
                // 首次进入的目标页：带动画推入一次
                setNoAnimTarget(noAnimationTargetRoute, null)
                // popUpTo("list") without inclusive keeps list under the detail; launchSingleTop
                // avoids a duplicate top entry; restoreState = false opens it fresh.
                controller.navigate(destinationRoute) {
                    popUpTo("list") { inclusive = false }
                    launchSingleTop = true
                    restoreState = false
                }
                // Marking it consumed sends later syncs to the same route down the no-animation
                // path.
                setEntrySlideConsumed(consumeInitialEntrySlideInOnce, true)
                onConsumeEntrySlide()
                return@LaunchedEffect
            }

            // 其他目标：无动画同步到详情栈，落地后由下方 LaunchedEffect 清除 noAnim 标记
            setNoAnimTarget(noAnimationTargetRoute, destinationRoute)
            // The target is set first, so effectiveInitialNavigate is false while the graph
            // composes this sync.
            syncToDetailStack(controller, destinationRoute, "list")
        }
        // 记录已消费的 epoch，避免重复强制回到根
        if (forceEntryFramedRestoreSeedThisEpoch) {
            // Storing the epoch stops the same forceRootEpoch from forcing again when other keys
            // restart the effect.
            setConsumedForceEpoch(consumedRestoreForceEpoch, forceRootEpoch)
        }
    }

    // 目标页落地并渲染一帧后清除 noAnim 标记
    val destRoute = currentRoute
    val currentNoAnimRt = readNoAnimTarget(noAnimationTargetRoute)
    // Keyed on the route and the pending target, so it runs once the route lands on that target.
    LaunchedEffect(destRoute, currentNoAnimRt) {
        val activeRoute = currentEntry(navBackStackEntry)?.destination?.route
        if (readNoAnimTarget(noAnimationTargetRoute) != null &&
            activeRoute == readNoAnimTarget(noAnimationTargetRoute)) {

            withFrameNanos { }                          // 等待子页内容已写入、正在渲染的帧
            // Clearing the target turns effectiveInitialNavigate back on for later navigation.
            setNoAnimTarget(noAnimationTargetRoute, null)
        }
    }
}

/**
 * When these helpers are called during composition, the read subscribes the caller to the state,
 * so a later write recomposes it.
 */
private fun readNoAnimTarget(state: MutableState<String?>): String? {
    return state.value
}

private fun readEntrySlideConsumed(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setEntrySlideConsumed(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setMaskListForEntry(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readMaskListForEntry(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun readMaskLeftListOnce(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setMaskLeftListOnce(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readInitialAttachDone(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun setInitialAttachDone(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
