/*
 * Builds the navigation graph for the single-pane settings screen. It has a "list" entry and one
 * destination per SettingsDetailRoute, and every hand-written entry uses 420 ms slides only when
 * animated is true. Most detail pages go through detailPage, which gets the controller, the route
 * and the animated flag and wraps the page body. MemberDetail and Temperament are declared with
 * composable directly so each can pass its own back action to SinglePaneDetailScaffold. The caller
 * owns the view models, DataStore and listState, and the same instances are handed to every page
 * that needs them.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.core.tween
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.composable
import com.dormerex.NewTuner.ui.about.FaqPage
import com.dormerex.NewTuner.ui.about.FeaturePage
import com.dormerex.NewTuner.ui.about.LegalPage
import com.dormerex.NewTuner.ui.about.LibrariesPage

// Graph of the single-pane settings host: the list plus one destination per detail page
private fun NavGraphBuilder.singlePaneNavGraph(
    controller: NavHostController,
    animated: Boolean,
    model: SettingsViewModel,
    onOpenDetail: (SettingsDetailRoute) -> Unit,
    onClose: () -> Unit,
    onOpenAccount: () -> Unit,
    bottomPadding: Dp,
    listState: MutableState<SettingsListState>,
    dataStore: DataStore<Preferences>,
    subscriptionModel: MemberSubscriptionViewModel,
    pageBackground: Color,
    topInset: Dp,
    temperamentCoordinator: TemperamentLeaveCoordinatorViewModel,
    presetsModel: SettingsPresetsViewModel
) {
    // When animated is true, the list enters and pop-enters moving right, exits to the left and
    // pop-exits to the right. Each lambda returns null when animated is false, so this entry adds
    // no slide of its own.
    composable(
        "list",
        enterTransition = {
            if (animated) {
                // tween(420) runs the slide over 420 milliseconds, matching the duration used by
                // the other hand-written entries.
                slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Right, tween(420))
            } else {
                null
            }
        },
        exitTransition = {
            if (animated) {
                slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Left, tween(420))
            } else {
                null
            }
        },
        popEnterTransition = {
            if (animated) {
                slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Right, tween(420))
            } else {
                null
            }
        },
        popExitTransition = {
            if (animated) {
                slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Right, tween(420))
            } else {
                null
            }
        }
    ) {
        // listState is a MutableState passed in from the caller rather than remembered here, so
        // its value is held by the caller instead of by this back-stack entry.
        SettingsListPage(model, onOpenDetail, controller, onClose, onOpenAccount, bottomPadding, listState)
    }
    // Detail pages that can open further pages receive onOpenDetail, and pages that pop or
    // navigate themselves receive controller.
    detailPage(controller, SettingsDetailRoute.Login, animated) {
        LoginPage(bottomPadding, controller, onOpenDetail)
    }
    detailPage(controller, SettingsDetailRoute.Register, animated) {
        RegisterPage(bottomPadding, onOpenDetail, controller)
    }
    detailPage(controller, SettingsDetailRoute.ForgotPassword, animated) {
        ForgotPasswordPage(bottomPadding)
    }
    detailPage(controller, SettingsDetailRoute.ChangePassword, animated) {
        ChangePasswordPage(bottomPadding, controller)
    }
    detailPage(controller, SettingsDetailRoute.DeviceLogin, animated) {
        DeviceLoginPage(bottomPadding, controller, onOpenDetail)
    }
    detailPage(controller, SettingsDetailRoute.DeleteAccount, animated) {
        DeleteAccountPage(dataStore, bottomPadding, controller)
    }
    // hideHeader = true asks detailPage to leave out its header for the avatar page, which
    // otherwise gets the same wrapper as the other detail pages.
    detailPage(controller, SettingsDetailRoute.MemberAvatar, animated, hideHeader = true) {
        MemberAvatarPage(bottomPadding = bottomPadding)
    }
    detailPage(controller, SettingsDetailRoute.MemberSubscription, animated) {
        MemberSubscriptionPage(bottomPadding, controller, onOpenDetail, subscriptionModel)
    }
    // The literal route "MemberDetail" must match the route used when navigating here. It enters
    // from the right, exits to the left, pop-enters from the left and pop-exits to the right.
    composable(
        "MemberDetail",
        enterTransition = {
            if (animated) {
                slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Left, tween(420))
            } else {
                null
            }
        },
        exitTransition = {
            if (animated) {
                slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Left, tween(420))
            } else {
                null
            }
        },
        popEnterTransition = {
            if (animated) {
                slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Right, tween(420))
            } else {
                null
            }
        },
        popExitTransition = {
            if (animated) {
                slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Right, tween(420))
            } else {
                null
            }
        }
    ) {
        // Because this entry skips detailPage, the title and back action are built here and handed
        // to the scaffold.
        val title = SettingsDetailRoute.MemberDetail.routeTitle()
        // Back goes straight to the list, keeping a single list entry on top
        val onBack = remember(controller) {
            {
                // For example, a stack of list → MemberSubscription → MemberDetail becomes just
                // list. inclusive = false keeps the existing list entry, and launchSingleTop stops
                // navigate from pushing a second copy of it.
                controller.navigate("list") {
                    popUpTo("list") { inclusive = false }
                    launchSingleTop = true
                }
            }
        }
        // remember(controller) keeps the same onBack lambda across recompositions until the
        // controller changes.
        SinglePaneDetailScaffold(title, onBack, 0.dp) {
            MemberDetailPage(bottomPadding, controller, onOpenDetail, dataStore, subscriptionModel)
        }
    }
    // Notation and TunerStyle pages take pageBackground so they draw on the same colour as the
    // rest of the settings host.
    detailPage(controller, SettingsDetailRoute.Notation, animated) {
        NotationSettingsPage(pageBackground, bottomPadding)
    }
    composable(
        "Temperament",
        enterTransition = {
            if (animated) {
                slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Left, tween(420))
            } else {
                null
            }
        },
        exitTransition = {
            if (animated) {
                slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Left, tween(420))
            } else {
                null
            }
        },
        popEnterTransition = {
            if (animated) {
                slideIntoContainer(AnimatedContentTransitionScope.SlideDirection.Right, tween(420))
            } else {
                null
            }
        },
        popExitTransition = {
            if (animated) {
                slideOutOfContainer(AnimatedContentTransitionScope.SlideDirection.Right, tween(420))
            } else {
                null
            }
        }
    ) {
        // The dispatcher is nullable: with no back-pressed owner in the composition, onBack does
        // nothing instead of popping the controller.
        val dispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
        val title = SettingsDetailRoute.Temperament.routeTitle()
        // Back is routed through the system dispatcher so the page can intercept leaving
        val onBack = remember(dispatcher) {
            { dispatcher?.onBackPressed(); Unit }
        }
        SinglePaneDetailScaffold(title, onBack, 0.dp) {
            // temperamentCoordinator is created by the caller, so the page and whoever holds the
            // coordinator outside this graph share one instance.
            TemperamentSettingsPage(
                bottomPadding = bottomPadding,
                topInset = topInset,
                leaveCoordinator = temperamentCoordinator
            )
        }
    }
    detailPage(controller, SettingsDetailRoute.TunerStyle, animated) {
        TunerStyleScreen(pageBackground, bottomPadding)
    }
    detailPage(controller, SettingsDetailRoute.About, animated) {
        AboutPage(model, controller, onOpenDetail, bottomPadding)
    }
    // The topBar slot and the page body receive the same presetsModel, so the top-bar actions and
    // the page act on one state.
    detailPage(
        controller,
        SettingsDetailRoute.Presets,
        animated,
        topBar = { PresetsTopBarActions(presetsModel) }
    ) {
        SettingsPresetsPage(presetsModel, pageBackground, bottomPadding)
    }
    detailPage(controller, SettingsDetailRoute.Logs, animated) {
        LogsPage()
    }
    // The about subpages get only the shared SettingsViewModel and no bottomPadding, unlike the
    // other detail pages.
    detailPage(controller, SettingsDetailRoute.AboutFeature, animated) {
        FeaturePage(model)
    }
    detailPage(controller, SettingsDetailRoute.AboutFaq, animated) {
        FaqPage(model)
    }
    detailPage(controller, SettingsDetailRoute.AboutLegal, animated) {
        LegalPage(model)
    }
    detailPage(controller, SettingsDetailRoute.AboutLibraries, animated) {
        LibrariesPage(model)
    }
}
