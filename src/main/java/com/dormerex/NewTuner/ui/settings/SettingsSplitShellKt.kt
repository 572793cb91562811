/*
 * Shows the settings screen either as one list-and-detail stack or as a split layout with a list
 * and a right-hand detail pane, choosing the mode from the available width, the screen height and
 * any folding feature. SettingsSplitShell gathers shared view models, an entry target, lifecycle
 * epochs and the last known detail in saveable state, then passes all of it to
 * SettingsSplitShellContent. Two NavHostControllers, rightNav and singleNav, are kept in step
 * through the desired detail route held by SettingsRouteSyncViewModel, and openRight and
 * navigateDetail record the target route before they navigate. A return from background bumps
 * epochs that reset both stacks to their roots, and a change to split mode copies the single-pane
 * detail across. The helpers at the end build avatar menu items, save an avatar to the shared
 * pictures collection, title routes and rebuild detail stacks.
 */
@file:JvmName("SettingsSplitShellKt")
@file:JvmMultifileClass

package com.dormerex.NewTuner.ui.settings

import android.app.Application
import android.content.res.Configuration
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.rememberNavController
import androidx.window.layout.FoldingFeature
import androidx.window.layout.WindowInfoTracker
import androidx.window.layout.WindowLayoutInfo
import com.dormerex.NewTuner.data.appDataStore
import com.dormerex.NewTuner.logging.AppLog
import com.dormerex.NewTuner.ui.theme.PageBg
import com.dormerex.NewTuner.ui.utils.LocalUiScale
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.navigation.NavHostController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import android.content.ContentValues
import android.content.Context
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Divider
import androidx.compose.material3.MenuItemColors
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.navigation.NavOptionsBuilder
import com.dormerex.NewTuner.ui.theme.DividerColor
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * contentWidthDp, when given, replaces the screen width in the split decision. inSidePane turns
 * off window-layout tracking, landscape safe insets and the rail reservation. entrySlideAnimTarget
 * names the detail route to open on entry.
 */
@Composable
public fun SettingsSplitShell(
    vm: SettingsViewModel,
    onNavigateBack: () -> Unit,
    inSidePane: Boolean = false,
    contentWidthDp: Int? = null,
    bigMargin: Dp = 0.dp,
    middleMargin: Dp = 0.dp,
    smallMargin: Dp = 0.dp,
    fontStep: Dp = 16.dp,
    exitController: SettingsExitController? = null,
    prefsDataStore: DataStore<Preferences>,
    entrySlideAnimTarget: String? = null,
) {
    // Collected here only to be passed down to the content.
    val uiState = vm.ui.collectAsState()
    val context = LocalContext.current
    // The cast yields null when no ComponentActivity is found. Every activity-scoped lookup below
    // then falls back to the local owner, and the activity-based effects skip their work.
    val activity = context.findActivity() as? ComponentActivity
    // Prefer the activity's store so the view models are shared across panes; fall back to the local owner.
    val memberSubscriptionVm =
        activity?.let { viewModel<MemberSubscriptionViewModel>(viewModelStoreOwner = it) }
            ?: viewModel<MemberSubscriptionViewModel>()
    val memberDetailVm =
        activity?.let { viewModel<MemberDetailViewModel>(viewModelStoreOwner = it) }
            ?: viewModel<MemberDetailViewModel>()
    val temperamentLeaveCoordinator =
        activity?.let { viewModel<TemperamentLeaveCoordinatorViewModel>(viewModelStoreOwner = it) }
            ?: viewModel<TemperamentLeaveCoordinatorViewModel>()
    val application = LocalContext.current.applicationContext as Application
    // Built directly rather than through a ViewModelStore. It lives only as long as this
    // composition and is rebuilt whenever prefsDataStore changes.
    val presetsVm = remember(prefsDataStore) { SettingsPresetsViewModel(application, prefsDataStore) }
    val configuration = LocalConfiguration.current
    val density = LocalDensity.current
    val scope = rememberCoroutineScope()
    // The latch is held with plain remember, so it is lost on recreation. The request id and the
    // consumed flag use rememberSaveable and survive.
    val latchedEntryTarget = remember { mutableStateOf<String?>(null) }
    val entrySlideRequestId = rememberSaveable { mutableStateOf(0) }
    val entrySlideConsumedGlobal = rememberSaveable { mutableStateOf(false) }

    val appContext = LocalContext.current.applicationContext
    val uiScale = LocalUiScale.current
    // The value is null until the data store's first emission. distinctUntilChanged drops repeated
    // scale values.
    val singlePaneLoadedFontScale = remember(appContext) {
        appContext.appDataStore.data
            .map(AppPreferences::uiScale)
            .distinctUntilChanged()
    }.collectAsState(initial = null)

    // Each non-empty target is latched, bumps the request id and clears the consumed flag. For
    // example, a target of "Login" sets the latch to "Login" and the id from 0 to 1. A null or
    // empty target leaves all three untouched.
    LaunchedEffect(entrySlideAnimTarget) {
        if (!entrySlideAnimTarget.isNullOrEmpty()) {
            latchedEntryTarget.value = entrySlideAnimTarget
            entrySlideRequestId.value += 1
            entrySlideConsumedGlobal.value = false
        }
    }
    // Once the content marks the entry slide as consumed, this is null. Otherwise the parameter
    // wins, and the latch keeps the target when the parameter later turns null.
    val stableInitialDestination =
        if (entrySlideConsumedGlobal.value) {
            null
        } else {
            entrySlideAnimTarget ?: latchedEntryTarget.value
        }

    // These counters act as epochs. Each bump from a return to foreground is a signal that keyed
    // effects react to.
    val listenersGateEpoch = rememberSaveable { mutableStateOf(0) }
    val forceRootEpoch = rememberSaveable { mutableStateOf(0) }
    val lifecycleResetPending = remember { mutableStateOf(false) }
    val lifecycleListenersPending = remember { mutableStateOf(false) }

    val routeSyncVm =
        activity?.let { viewModel<SettingsRouteSyncViewModel>(viewModelStoreOwner = it) }
            ?: viewModel<SettingsRouteSyncViewModel>()
    val desiredDetailRouteName = routeSyncVm.desiredDetailRoute.collectAsState(initial = null)
    // True only for the "Login" and "MemberDetail" route names.
    val isAccountEntryTarget = stableInitialDestination == "Login" || stableInitialDestination == "MemberDetail"

    // Gates the lifecycle reset: an ON_START after background resets nothing until this is true.
    val readyToSync = rememberSaveable { mutableStateOf(false) }
    val lastKnownDetail = rememberSaveable { mutableStateOf<String?>(null) }
    val leavingByUser = rememberSaveable { mutableStateOf(false) }
    // onDispose reads the latest leavingByUser through this holder without restarting the effect
    // on every change.
    val leavingByUserLatest = rememberUpdatedState(leavingByUser.value)

    // Recomputed only when uiScale changes. The dialog is opened with this rounded value.
    val roundedUiScale = remember(uiScale) { clampRound01(uiScale) }
    val openUiScaleDialog: () -> Unit = { vm.openUiScaleDialog(roundedUiScale) }

    // Clears the desired detail only when the activity is not changing configuration and the user
    // is leaving. A rotation keeps the current detail.
    DisposableEffect(activity) {
        onDispose {
            if (activity?.isChangingConfigurations != true && leavingByUserLatest.value) {
                routeSyncVm.clearDesired()
            }
        }
    }

    val hasEntryTargetNow = !entrySlideAnimTarget.isNullOrEmpty() || !latchedEntryTarget.value.isNullOrEmpty()
    // A LaunchedEffect runs on first composition and again on each flip of its key. It sets true
    // every time, so readyToSync is true after the first composition whatever the entry target.
    LaunchedEffect(hasEntryTargetNow) {
        readyToSync.value = true
    }

    val lifecycleOwner = LocalLifecycleOwner.current
    val wentToBackground = rememberSaveable { mutableStateOf(false) }
    val resetEpoch = rememberSaveable { mutableStateOf(0) }
    val handledResetEpoch = rememberSaveable { mutableStateOf(0) }
    // ON_STOP records a real trip to background; a configuration change does not count. The next
    // ON_START after that sets both pending flags and bumps all three epochs, and the resetEpoch
    // effect below performs the reset.
    DisposableEffect(lifecycleOwner, activity) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_STOP -> {
                    if (activity?.isChangingConfigurations != true) {
                        wentToBackground.value = true
                    }
                }
                Lifecycle.Event.ON_START -> {
                    if (wentToBackground.value && readyToSync.value) {
                        wentToBackground.value = false
                        lifecycleResetPending.value = true
                        lifecycleListenersPending.value = true
                        // The epoch bumps run in the composition's coroutine scope, after the
                        // pending flags are already set.
                        scope.launch {
                            listenersGateEpoch.value += 1
                            forceRootEpoch.value += 1
                            resetEpoch.value += 1
                        }
                    }
                }
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // The caller's width takes priority over the configuration's screen width.
    val widthDp = contentWidthDp ?: configuration.screenWidthDp
    val screenHeightDp = configuration.screenHeightDp
    val isLandscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
    val windowInfo = remember { mutableStateOf<WindowLayoutInfo?>(null) }
    // Only the top-level shell watches window layout. collectLatest keeps collecting until the
    // keys change or the shell leaves composition. In a side pane the info stays null, so fold
    // state is ignored.
    LaunchedEffect(activity, inSidePane) {
        if (!inSidePane && activity != null) {
            WindowInfoTracker.getOrCreate(activity)
                .windowLayoutInfo(activity)
                .collectLatest { windowInfo.value = it }
        } else {
            windowInfo.value = null
        }
    }

    // Safe side insets apply only to a full-screen shell in landscape; every other case uses zero
    // on both sides.
    val (safeStartInset, safeEndInset) =
        if (!inSidePane && isLandscape) {
            rememberLandscapeSideSafeInsets()
        } else {
            0.dp to 0.dp
        }
    val (contentStartInset, contentEndInset) =
        if (inSidePane && isLandscape) {
            0.dp to 0.dp
        } else {
            safeStartInset to safeEndInset
        }
    val totalWidth = widthDp.dp
    val hasRail = smallMargin > 0.dp
    // The rail is reserved only outside a side pane. For example, smallMargin 8dp plus fontStep
    // 16dp reserves 24dp.
    val reservedRail = if (!inSidePane && hasRail) smallMargin + fontStep else 0.dp
    val reservedInsets = if (inSidePane) 0.dp else safeStartInset + safeEndInset
    // Example: 900dp wide with insets of 24dp and 24dp and a 24dp rail leaves 828dp. Negative
    // results are clamped to 0dp.
    val availableWidth = remember(totalWidth, reservedInsets, reservedRail) {
        (totalWidth - reservedInsets - reservedRail).coerceAtLeast(0.dp)
    }
    // Truncated to whole dp for the split decision. For example, 827.6dp becomes 827.
    val availableWidthDp = availableWidth.value.toInt().coerceAtLeast(0)

    // Both controllers exist in either mode, so each back stack persists while the other layout is
    // shown.
    val rightNav = rememberNavController()
    val singleNav = rememberNavController()

    // Resets in a fixed order: log, clear the desired detail, reset the right pane to
    // "Placeholder", then reset the single pane to "list". A navigation failure in either pane is
    // logged at ERROR and does not stop the rest.
    LaunchedEffect(resetEpoch.value) {
        // Epoch 0 is the initial saved value. Only a bump from a real return to foreground resets
        // navigation, and each epoch is handled once, even across recreation.
        if (resetEpoch.value == 0) return@LaunchedEffect
        if (resetEpoch.value == handledResetEpoch.value) return@LaunchedEffect
        handledResetEpoch.value = resetEpoch.value
        val resetMessage = {
            "[reset] resetEpoch=" + resetEpoch.value +
                " forceRootEpoch=" + forceRootEpoch.value +
                " listenersGateEpoch=" + listenersGateEpoch.value
        }
        // This logging gate applies these filters in order: global switch, minimum level, tag
        // toggle, once-key, every-nth, sampling, burst tokens, minimum interval, then dedup. The
        // message lambda is built only when it is compared or emitted.
        run log@{
            val level = AppLog.Level.INFO
            val opts = AppLog.Opts()
            val cfg = AppLog.cfg
            if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled("SettingsNav", level)) {
                return@log
            }
            val now = System.currentTimeMillis()
            val key = opts.key ?: ("SettingsNav:" + level.name)
            // Per-key state is created on first use with a full burst bucket whose window starts
            // now.
            val state = AppLog.states.getOrPut(key) {
                AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
            }
            opts.onceKey?.let { if (!AppLog.onceKeys.add(it)) return@log }
            // max(1, it) treats zero or negative values as 1. With everyNth 3, counters 1 and 2
            // are dropped and 3 passes.
            opts.everyNth?.let { if (state.counter.incrementAndGet() % max(1, it) != 0) return@log }
            val sample = opts.sample ?: cfg.sampling[level]
            // Sampling applies only to values in 0..1. A sample of 0.25 passes when the random
            // draw is at most 0.25.
            if (sample != null && sample >= 0.0 && sample <= 1.0 && ThreadLocalRandom.current().nextDouble() > sample) {
                return@log
            }
            if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                // When the window has elapsed, the bucket refills. With burstAllow 3, the first
                // three calls in a window pass.
                if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                    state.windowStart.set(now)
                    state.tokens.set(cfg.burstAllow)
                }
                // getAndDecrement returns the prior count. A fourth call sees 0, puts the token
                // back so the count cannot go negative, and is counted as suppressed.
                if (state.tokens.getAndDecrement() <= 0) {
                    state.tokens.incrementAndGet()
                    state.suppressed.incrementAndGet()
                    return@log
                }
            }
            val minIntervalMs = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
            // The minimum interval is measured from this key's lastTs. Calls too close to it are
            // counted as suppressed rather than emitted.
            if (minIntervalMs > 0L && now - state.lastTs.get() < minIntervalMs) {
                state.suppressed.incrementAndGet()
            } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
                val msg = resetMessage()
                if (msg == AppLog.lastMsgMap[key]) {
                    state.suppressed.incrementAndGet()
                } else {
                    AppLog.emitWithState(level, "SettingsNav", opts, now, state, key, msg)
                }
            } else {
                AppLog.emitWithState(level, "SettingsNav", opts, now, state, key, resetMessage())
            }
        }
        // Clearing the desired route means the isSplit transition below can no longer take the old
        // detail from it.
        routeSyncVm.clearDesired()
        rightNav.runCatching {
            // popBackStack returns false once nothing more can be popped. The stack is then
            // emptied and "Placeholder" becomes its only entry. runCatching turns any navigation
            // exception into a logged failure.
            while (popBackStack()) {}
            navigate("Placeholder") {
                launchSingleTop = true
                restoreState = false
            }
        }.onFailure { e ->
            val failMessage = { "[rightNav] reset failed: $e" }
            // Uses the same gate as the INFO log above, but under the key "SettingsNav:ERROR", so
            // its burst and dedup state are separate.
            run log@{
                val level = AppLog.Level.ERROR
                val opts = AppLog.Opts()
                val cfg = AppLog.cfg
                if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled("SettingsNav", level)) {
                    return@log
                }
                val now = System.currentTimeMillis()
                val key = opts.key ?: ("SettingsNav:" + level.name)
                val state = AppLog.states.getOrPut(key) {
                    AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
                }
                opts.onceKey?.let { if (!AppLog.onceKeys.add(it)) return@log }
                opts.everyNth?.let { if (state.counter.incrementAndGet() % max(1, it) != 0) return@log }
                val sample = opts.sample ?: cfg.sampling[level]
                if (sample != null && sample >= 0.0 && sample <= 1.0 && ThreadLocalRandom.current().nextDouble() > sample) {
                    return@log
                }
                if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                    if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                        state.windowStart.set(now)
                        state.tokens.set(cfg.burstAllow)
                    }
                    if (state.tokens.getAndDecrement() <= 0) {
                        state.tokens.incrementAndGet()
                        state.suppressed.incrementAndGet()
                        return@log
                    }
                }
                val minIntervalMs = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
                if (minIntervalMs > 0L && now - state.lastTs.get() < minIntervalMs) {
                    state.suppressed.incrementAndGet()
                } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
                    val msg = failMessage()
                    if (msg == AppLog.lastMsgMap[key]) {
                        state.suppressed.incrementAndGet()
                    } else {
                        AppLog.emitWithState(level, "SettingsNav", opts, now, state, key, msg)
                    }
                } else {
                    AppLog.emitWithState(level, "SettingsNav", opts, now, state, key, failMessage())
                }
            }
        }
        // The single pane is reset the same way, with "list" as its sole entry.
        singleNav.runCatching {
            while (popBackStack()) {}
            navigate("list") {
                launchSingleTop = true
                restoreState = false
            }
        }.onFailure { e ->
            val failMessage = { "[singleNav] reset failed: $e" }
            run log@{
                val level = AppLog.Level.ERROR
                val opts = AppLog.Opts()
                val cfg = AppLog.cfg
                if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled("SettingsNav", level)) {
                    return@log
                }
                val now = System.currentTimeMillis()
                val key = opts.key ?: ("SettingsNav:" + level.name)
                val state = AppLog.states.getOrPut(key) {
                    AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
                }
                opts.onceKey?.let { if (!AppLog.onceKeys.add(it)) return@log }
                opts.everyNth?.let { if (state.counter.incrementAndGet() % max(1, it) != 0) return@log }
                val sample = opts.sample ?: cfg.sampling[level]
                if (sample != null && sample >= 0.0 && sample <= 1.0 && ThreadLocalRandom.current().nextDouble() > sample) {
                    return@log
                }
                if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                    if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                        state.windowStart.set(now)
                        state.tokens.set(cfg.burstAllow)
                    }
                    if (state.tokens.getAndDecrement() <= 0) {
                        state.tokens.incrementAndGet()
                        state.suppressed.incrementAndGet()
                        return@log
                    }
                }
                val minIntervalMs = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
                if (minIntervalMs > 0L && now - state.lastTs.get() < minIntervalMs) {
                    state.suppressed.incrementAndGet()
                } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
                    val msg = failMessage()
                    if (msg == AppLog.lastMsgMap[key]) {
                        state.suppressed.incrementAndGet()
                    } else {
                        AppLog.emitWithState(level, "SettingsNav", opts, now, state, key, msg)
                    }
                } else {
                    AppLog.emitWithState(level, "SettingsNav", opts, now, state, key, failMessage())
                }
            }
        }
    }

    // Recomputed only when the window info, the width, the height or inSidePane changes. Only the
    // first folding feature is considered, and none inside a side pane.
    val isSplit = remember(windowInfo.value, availableWidthDp, screenHeightDp, inSidePane) {
        val foldingFeature =
            if (!inSidePane) {
                windowInfo.value?.displayFeatures?.filterIsInstance<FoldingFeature>()?.firstOrNull()
            } else {
                null
            }
        shouldSplitNow(availableWidthDp, screenHeightDp, 0, foldingFeature)
    }

    // Restarts whenever isSplit changes, so the collector always works with the current layout.
    // Each request marks the leave as user-initiated and snapshots the detail before it is handed
    // on.
    LaunchedEffect(exitController, isSplit) {
        val controller = exitController ?: return@LaunchedEffect
        // The collector answers each request (the Temperament page may refuse), so the sender never waits forever.
        val exitCollector = SettingsExitCollector(isSplit, rightNav, singleNav, scope, temperamentLeaveCoordinator, routeSyncVm, leavingByUser, desiredDetailRouteName, lastKnownDetail)
        controller.requests.collect {
            leavingByUser.value = true
            // A null desired route keeps the previous last known detail instead of erasing it.
            lastKnownDetail.value = desiredDetailRouteName.value ?: lastKnownDetail.value
            exitCollector.emit(it)
        }
    }

    val paneSwapInProgress = remember { mutableStateOf(false) }
    // Starts at the current mode and is saved across recreation. collapsingFromSplit is true from
    // the first composition after a switch to single pane until the effect below updates this
    // value.
    val prevIsSplit = rememberSaveable { mutableStateOf(isSplit) }
    val collapsingFromSplit = prevIsSplit.value && !isSplit

    // Only the single-to-split direction moves state. The target is taken from the single pane's
    // current detail, else the desired route, else the last known detail. For example, singleNav
    // on "Notation" gives "Notation", while on "list" it falls through to the desired route.
    LaunchedEffect(isSplit) {
        if (prevIsSplit.value == isSplit) return@LaunchedEffect
        if (!prevIsSplit.value && isSplit) {
            // Let the split layout settle for a frame before handing the single-pane detail to the right pane.
            withFrameNanos { }
            val route = singleNav.currentBackStackEntry?.destination?.route
            val target =
                detailRouteFromName(route)?.name
                    ?: if (!desiredDetailRouteName.value.isNullOrEmpty()) {
                        desiredDetailRouteName.value!!
                    } else if (!lastKnownDetail.value.isNullOrEmpty()) {
                        lastKnownDetail.value!!
                    } else {
                        null
                    }
            if (target != null) {
                routeSyncVm.setDesiredDetail(target)
                lastKnownDetail.value = target
            }
        }
        // Waits one more frame before recording the new mode. After a switch to single pane,
        // collapsingFromSplit therefore stays true for at least that frame.
        withFrameNanos { }
        prevIsSplit.value = isSplit
    }

    // The arguments are positional, so their order must match SettingsSplitShellContent's
    // parameter list exactly.
    Surface(modifier = Modifier.fillMaxSize(), color = PageBg) {
        AvatarChangeProvider {
            SettingsSplitShellContent(
                contentStartInset,
                contentEndInset,
                isSplit,
                desiredDetailRouteName,
                lastKnownDetail,
                routeSyncVm,
                rightNav,
                bigMargin,
                readyToSync,
                singleNav,
                leavingByUser,
                onNavigateBack,
                configuration,
                collapsingFromSplit,
                isAccountEntryTarget,
                uiScale,
                vm,
                lifecycleListenersPending,
                listenersGateEpoch,
                scope,
                temperamentLeaveCoordinator,
                openUiScaleDialog,
                paneSwapInProgress,
                250L,
                presetsVm,
                entrySlideConsumedGlobal,
                stableInitialDestination,
                middleMargin,
                prefsDataStore,
                memberSubscriptionVm,
                memberDetailVm,
                uiState,
                forceRootEpoch,
                entrySlideRequestId,
                latchedEntryTarget,
                lifecycleResetPending,
            )
        }
    }
}


// Maps a stored route name to a detail route; "list", "Placeholder" and unknown names give null.
fun detailRouteFromName(name: String?): SettingsDetailRoute? =
    if (name == null || name == "list" || name == "Placeholder") {
        null
    } else {
        // valueOf throws on any name that is not an exact enum constant name. runCatching turns
        // that into null.
        runCatching { SettingsDetailRoute.valueOf(name) }.getOrNull()
    }

/**
 * navThrottling is shared across calls. While true, openRight starts no new navigation, until its
 * timer sets it back to false.
 */
private fun isNavThrottling(navThrottling: MutableState<Boolean>): Boolean =
    navThrottling.value

private fun setNavThrottling(navThrottling: MutableState<Boolean>, throttling: Boolean) {
    navThrottling.value = throttling
}

private fun setLastKnownDetail(lastKnownDetail: MutableState<String?>, route: String) {
    lastKnownDetail.value = route
}

/**
 * Does nothing outside the right pane or when the route is already current. The recorded and
 * desired detail are set before navigating. popUpTo "Placeholder" leaves the stack as the
 * placeholder plus this one detail.
 */
fun openRight(
    isRight: Boolean,
    controller: NavHostController,
    scope: CoroutineScope,
    routeSyncVm: SettingsRouteSyncViewModel,
    temperamentLeaveCoordinator: TemperamentLeaveCoordinatorViewModel,
    navThrottling: MutableState<Boolean>,
    navThrottleMs: Long,
    lastKnownDetail: MutableState<String?>,
    route: SettingsDetailRoute
) {
    if (!isRight) return
    val current = controller.currentBackStackEntry?.destination?.route
    // If already on same route, nothing
    if (current == route.name) return
    // Leaving Temperament for another route first asks the coordinator, which may refuse. That
    // path is asynchronous, and the function returns before the navigation happens.
    if (current == SettingsDetailRoute.Temperament.name && route != SettingsDetailRoute.Temperament) {
        scope.launch {
            val allowed = temperamentLeaveCoordinator.requestLeave(
                TemperamentLeaveCoordinatorViewModel.Intent.SwitchDetail(route)
            )
            if (!allowed) return@launch
            // The throttle is checked only after the leave is allowed, so a refused leave does not
            // start the throttle window.
            if (isNavThrottling(navThrottling)) return@launch
            setNavThrottling(navThrottling, true)
            // The reset timer is a child of the same launch. With navThrottleMs 250, a second
            // request within 250ms is ignored.
            launch { delay(navThrottleMs); setNavThrottling(navThrottling, false) }
            setLastKnownDetail(lastKnownDetail, route.name)
            routeSyncVm.setDesiredDetail(route.name)
            controller.navigate(route.name) {
                popUpTo("Placeholder") { saveState = false }
                launchSingleTop = true
                restoreState = false
            }
        }
        return
    }
    // Other switches run synchronously. A tap inside the throttle window is dropped, not queued.
    if (isNavThrottling(navThrottling)) return
    setNavThrottling(navThrottling, true)
    scope.launch { delay(navThrottleMs); setNavThrottling(navThrottling, false) }
    // 在真正发起导航前更新，保持约束同步
    setLastKnownDetail(lastKnownDetail, route.name)
    routeSyncVm.setDesiredDetail(route.name)
    // saveState = false discards the popped detail's state, and restoreState = false never brings
    // it back.
    controller.navigate(route.name) {
        popUpTo("Placeholder") { saveState = false }
        launchSingleTop = true
        restoreState = false
    }
}



/**
 * Produces two items separated by a divider. "Change" closes the menu, then runs the callback or
 * shows a toast when no callback is given. "Save" is disabled without a file, and its click
 * handler checks this again.
 */
@Composable
private fun ColumnScope.AvatarOverflowMenuItems(
    onChangeAvatar: (() -> Unit)?,
    ctx: Context,
    colors: MenuItemColors,
    hasFile: Boolean,
    avatarFile: File?,
    launcher: ManagedActivityResultLauncher<String, Boolean>,
    scope: CoroutineScope,
    closeMenu: () -> Unit
) {
    DropdownMenuItem(
        text = {
            Text(
                text = "更换头像",
                fontWeight = FontWeight.Normal
            )
        },
        onClick = {
            closeMenu()
            if (onChangeAvatar != null) {
                onChangeAvatar.invoke()
            } else {
                Toast.makeText(ctx, "当前页面暂不支持更换头像", Toast.LENGTH_SHORT).show()
            }
        },
        colors = colors,
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp)
    )
    val dividerColor = DividerColor
    Divider(
        modifier = Modifier.padding(horizontal = 16.dp),
        thickness = 0.5.dp,
        color = dividerColor
    )
    DropdownMenuItem(
        text = {
            Text(
                text = "保存到相册",
                fontWeight = FontWeight.Normal
            )
        },
        onClick = onClick@{
            // Keeps the menu open and does nothing when there is no file.
            if (!hasFile || avatarFile == null) return@onClick
            closeMenu()
            // Below Android Q, writing to public pictures needs the legacy storage permission.
            // Without it, only the permission request is launched and nothing is saved on this
            // tap.
            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
                val hasWritePermission = androidx.core.content.ContextCompat.checkSelfPermission(
                    ctx,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) == android.content.pm.PackageManager.PERMISSION_GRANTED
                if (hasWritePermission) {
                    scope.launch {
                        // The copy runs on the IO dispatcher. The toast is shown back on the
                        // scope's dispatcher, and only when saving fails.
                        val saved = withContext(Dispatchers.IO) { saveAvatarToGallery(ctx, avatarFile) }
                        if (!saved) Toast.makeText(ctx, "保存失败", Toast.LENGTH_SHORT).show()
                    }
                } else {
                    launcher.launch(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                }
            } else {
                scope.launch {
                    val saved = withContext(Dispatchers.IO) { saveAvatarToGallery(ctx, avatarFile) }
                    if (!saved) Toast.makeText(ctx, "保存失败", Toast.LENGTH_SHORT).show()
                }
            }
        },
        enabled = hasFile,
        colors = colors,
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 12.dp)
    )
}

/**
 * Returns true on success. Any exception is logged as a rate-limited warning and gives false. The
 * file name carries the current milliseconds, so each save gets a new name unless two saves fall
 * in the same millisecond.
 */
internal fun saveAvatarToGallery(context: Context, sourceFile: File): Boolean {
    return runCatching {
        val resolver = context.contentResolver
        val fileName = "NewTuner_Avatar_${System.currentTimeMillis()}.webp"
        // On Q and later the image is inserted as pending under Pictures/NewTuner, so it stays
        // hidden until the copy has finished.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DISPLAY_NAME, fileName)
                put(MediaStore.Images.Media.MIME_TYPE, "image/webp")
                put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/NewTuner")
                put(MediaStore.Images.Media.IS_PENDING, 1)
            }
            // A null insert returns false as a normal result, so no warning is logged for it.
            val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return@runCatching false
            try {
                // A null output stream removes the empty row and returns false. A failed copy also
                // removes the row, then rethrows into the warning path below.
                resolver.openOutputStream(uri)?.use { output ->
                    FileInputStream(sourceFile).use { input -> input.copyTo(output) }
                } ?: run {
                    resolver.delete(uri, null, null)
                    return@runCatching false
                }
            } catch (t: Throwable) {
                resolver.delete(uri, null, null)
                throw t
            }
            // The same values object is reused. Clearing it makes the update change only
            // IS_PENDING.
            values.clear()
            values.put(MediaStore.Images.Media.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
            true
        } else {
            val dir = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "NewTuner")
            // A missing folder that cannot be created gives false without any log.
            if (!dir.exists() && !dir.mkdirs()) return@runCatching false
            val destFile = File(dir, fileName)
            FileInputStream(sourceFile).use { input ->
                FileOutputStream(destFile).use { output -> input.copyTo(output) }
            }
            val values = ContentValues().apply {
                put(MediaStore.Images.Media.DATA, destFile.absolutePath)
                put(MediaStore.Images.Media.MIME_TYPE, "image/webp")
            }
            // The file is already written at this point. The result reflects only whether the
            // MediaStore row was added.
            resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) != null
        }
    }.getOrElse { e ->
        // Rate-limited warning: toggles, once-keys, every-nth, sampling, burst window, min interval and dedup
        val log = AppLog
        // The throwable rides in opts, so the emitted warning can carry it while the message text
        // stays fixed.
        val opts = AppLog.Opts(throwable = e)
        val level = AppLog.Level.WARN
        val cfg = log.cfg
        if (cfg.enabled && level.pri >= cfg.minLevel.pri && cfg.toggleProvider.enabled("AvatarSave", level)) {
            val now = System.currentTimeMillis()
            val key = opts.key ?: "AvatarSave:${level.name}"
            val state = log.states.getOrPut(key) {
                AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
            }
            val onceKey = opts.onceKey
            if (onceKey == null || AppLog.onceKeys.add(onceKey)) {
                val everyNth = opts.everyNth
                if (everyNth != null && state.counter.incrementAndGet() % max(1, everyNth) != 0) {
                    // A return here exits saveAvatarToGallery itself with false, the same result
                    // as reaching the end.
                    return false
                }
                val sample = opts.sample ?: cfg.sampling[level]
                // A null or out-of-range sample means no sampling. Otherwise the draw must be at
                // most the sample to pass.
                if (sample == null || sample !in 0.0..1.0 || ThreadLocalRandom.current().nextDouble() <= sample) {
                    if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                        if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                            state.windowStart.set(now)
                            state.tokens.set(cfg.burstAllow)
                        }
                        if (state.tokens.getAndDecrement() <= 0) {
                            state.tokens.incrementAndGet()
                            state.suppressed.incrementAndGet()
                            return false
                        }
                    }
                    val minIntervalMs = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
                    if (minIntervalMs > 0L && now - state.lastTs.get() < minIntervalMs) {
                        state.suppressed.incrementAndGet()
                    } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs &&
                        log.lastMsgMap[key] == "save avatar to gallery fail"
                    ) {
                        state.suppressed.incrementAndGet()
                    } else {
                        log.emitWithState(level, "AvatarSave", opts, now, state, key, "save avatar to gallery fail")
                    }
                }
            }
        }
        false
    }
}
@Composable
internal fun routeTitle(route: SettingsDetailRoute): String = when (route) {
	SettingsDetailRoute.MemberAvatar -> "头像"
	SettingsDetailRoute.Presets -> "预设"
	SettingsDetailRoute.Login -> "登录"
	SettingsDetailRoute.Register -> "注册账号"
	SettingsDetailRoute.ForgotPassword -> "找回密码"
	SettingsDetailRoute.MemberDetail -> "会员详情"
	SettingsDetailRoute.DeviceLogin -> "登录设备"
	SettingsDetailRoute.MemberSubscription -> "会员订阅"
	SettingsDetailRoute.ChangePassword -> "修改密码"
	SettingsDetailRoute.DeleteAccount -> "删除账户"
	SettingsDetailRoute.Notation -> "音名记法"
	SettingsDetailRoute.Temperament -> "音律音分"
	SettingsDetailRoute.TunerStyle -> "调音器样式"
	SettingsDetailRoute.About -> "关于"
	SettingsDetailRoute.Logs -> "调试日志"
	SettingsDetailRoute.AboutFeature -> "功能介绍"
	SettingsDetailRoute.AboutFaq -> "常见问题"
	SettingsDetailRoute.AboutLegal -> "用户协议与隐私政策"
	SettingsDetailRoute.AboutLibraries -> "三方库服务"
	SettingsDetailRoute.AboutFeedback -> "意见反馈"
	SettingsDetailRoute.AboutCoffee -> "请我喝杯咖啡"
	SettingsDetailRoute.AboutContact -> "与我联系"
	SettingsDetailRoute.Placeholder -> ""
}
private fun buildDetailChain(targetRouteName: String): List<String> {
	// An unknown name yields a one-element list holding the raw name. A known route uses its chain
	// from DETAIL_ROUTE_CHAINS, or itself alone when it has none.
	val targetRoute = runCatching { SettingsDetailRoute.valueOf(targetRouteName) }.getOrNull()
		?: return listOf(targetRouteName)
	return (DETAIL_ROUTE_CHAINS[targetRoute] ?: listOf(targetRoute)).map { it.name }
}
internal fun NavHostController.navigateDetail(route: SettingsDetailRoute, onSetDesiredDetail: (String) -> Unit, navOptionsBuilder: NavOptionsBuilder.() -> Unit = {}) {
	// The callback runs before navigation, so the desired detail is already recorded when the
	// destination composes.
	onSetDesiredDetail(route.name)
	navigate(route.name, navOptionsBuilder)
}
/**
 * Brings the stack back to the root, keeping the root itself, then pushes each chain entry in
 * order. A chain of A then B leaves root, A, B, and launchSingleTop skips an entry already on top.
 */
private fun NavHostController.syncToDetailStack(targetRouteName: String, rootRouteName: String) {
	val chain = buildDetailChain(targetRouteName)
	navigate(rootRouteName) {
		restoreState = false
		launchSingleTop = true
		popUpTo(rootRouteName) {
			inclusive = false
		}
	}
	chain.forEach { route ->
		navigate(route) {
			restoreState = false
			launchSingleTop = true
		}
	}
}

/**
 * A user leave of the settings: marks [leavingByUser], clears the desired detail and forgets the
 * last detail, so the next entry opens on the list. [desiredDetailRouteName] and [reason] are logged.
 */
internal fun leaveSettingsAndClearDesired(
    routeSyncVm: SettingsRouteSyncViewModel,
    leavingByUser: MutableState<Boolean>,
    desiredDetailRouteName: State<String?>,
    lastKnownDetail: MutableState<String?>,
    reason: String,
) {
    AppLog.i("SettingsNav") { "[leave] $reason desired=${desiredDetailRouteName.value}" }
    leavingByUser.value = true
    routeSyncVm.clearDesired()
    // Nulling the last known detail also removes the fallback that the split transition uses.
    lastKnownDetail.value = null
}

/** Empties the single-pane stack and puts the list back as its only entry. */
internal fun resetSingleToRoot(singleNav: NavHostController, reason: String) {
    AppLog.i("SettingsNav") { "[single] reset to list: $reason" }
    // Unlike the epoch reset, this call has no runCatching, so a navigation exception reaches the
    // caller.
    while (singleNav.popBackStack()) {}
    singleNav.navigate("list") {
        launchSingleTop = true
        restoreState = false
    }
}
