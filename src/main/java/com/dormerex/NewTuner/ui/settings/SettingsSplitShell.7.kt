/*
 * Builds the About screens shown in the settings detail pane. The list composable passes each
 * AboutListPage sub-page callback to navigateDetail with the pane's controller and
 * onSetDesiredDetail. It also passes the scroll offset, and it switches off the What's New reveal
 * flags. The second composable fills the pane with centred secondary text.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.navigation.NavHostController
import com.dormerex.NewTuner.ui.about.AboutListPage
import com.dormerex.NewTuner.ui.theme.pageBg
import com.dormerex.NewTuner.ui.theme.textSecondary

/**
 * About list destination of the right-hand detail host. Sub-page entries navigate inside the host
 * as single-top; the build-info actions do nothing here.
 */
@Composable
private fun rightDetailNavHostAboutList(
    model: SettingsViewModel,
    controller: NavHostController,
    onSetDesiredDetail: (String) -> Unit,
    aboutScrollOffset: Dp,
) {
    // Keying remember on controller and onSetDesiredDetail keeps one lambda instance across
    // recompositions, so AboutListPage gets stable callbacks. It builds a new lambda only when
    // either key changes. With launchSingleTop, a repeated tap on the same entry does not stack a
    // second copy of a destination that is already on top.
    val openFeature = remember(controller, onSetDesiredDetail) {
        {
            navigateDetail(
                controller,
                SettingsDetailRoute.AboutFeature,
                onSetDesiredDetail,
            ) { launchSingleTop = true }
        }
    }
    val openFaq = remember(controller, onSetDesiredDetail) {
        {
            navigateDetail(
                controller,
                SettingsDetailRoute.AboutFaq,
                onSetDesiredDetail,
            ) { launchSingleTop = true }
        }
    }
    val openLegal = remember(controller, onSetDesiredDetail) {
        {
            navigateDetail(
                controller,
                SettingsDetailRoute.AboutLegal,
                onSetDesiredDetail,
            ) { launchSingleTop = true }
        }
    }
    val openLibraries = remember(controller, onSetDesiredDetail) {
        {
            navigateDetail(
                controller,
                SettingsDetailRoute.AboutLibraries,
                onSetDesiredDetail,
            ) { launchSingleTop = true }
        }
    }
    // With no keys, each empty lambda is created once and kept for the life of this composition.
    val noopCopyBuildInfo = remember { {} }
    val noopShareBuildInfo = remember { {} }
    val noopCopyDeveloperBuildInfo = remember { {} }
    val noopShareDeveloperBuildInfo = remember { {} }
    // The What's New flags are fixed to false, and scrollValue passes the caller's offset straight
    // through.
    AboutListPage(
        model = model,
        showManageManagedProTypes = true,
        onOpenFeatureIntro = openFeature,
        onOpenFaq = openFaq,
        onOpenLegal = openLegal,
        onOpenLibraries = openLibraries,
        onCopyBuildInfo = noopCopyBuildInfo,
        onShareBuildInfo = noopShareBuildInfo,
        onCopyDeveloperBuildInfo = noopCopyDeveloperBuildInfo,
        onShareDeveloperBuildInfo = noopShareDeveloperBuildInfo,
        revealAboutWhatsNewSection = false,
        whatsNewSectionJustSeen = false,
        scrollValue = aboutScrollOffset,
    )
}

@Composable
private fun SimpleAboutDetail(text: String) {
    // The Box takes the whole pane and paints pageBg behind the centred text.
    Box(
        modifier = Modifier.fillMaxSize().background(pageBg),
        contentAlignment = Alignment.Center,
    ) {
        Text(text = text, color = textSecondary)
    }
}
