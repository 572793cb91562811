package com.dormerex.NewTuner.ui.about

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import com.dormerex.NewTuner.ui.theme.CardBg
import com.dormerex.NewTuner.ui.theme.LocalAccentColor
import com.dormerex.NewTuner.ui.theme.PageBg
import com.dormerex.NewTuner.ui.theme.TextPrimary
import com.dormerex.NewTuner.ui.theme.TextSecondary

/** Route of the contact entry; it opens [ContactDialog] in place instead of a page. */
const val ABOUT_CONTACT = "about_contact"

/** Title and route of each about entry, in list order. */
internal val aboutEntries = listOf(
    "功能介绍" to "AboutFeature",
    "常见问题" to "AboutFaq",
    "用户协议与隐私政策" to "AboutLegal",
    "开源库" to "AboutLibraries",
    "音名适配" to "about_notation_adapt",
    "与我联系" to ABOUT_CONTACT,
)

/**
 * The about entries as one card; the entry whose route is [selectedRoute] is drawn in the accent
 * colour. The contact entry shows the contact dialog, every other entry goes to [onOpen].
 */
@Composable
internal fun AboutEntryList(
    selectedRoute: String,
    onOpen: (String) -> Unit,
    modifier: Modifier = Modifier,
    entries: List<Pair<String, String>> = aboutEntries,
) {
    var showContact by remember { mutableStateOf(false) }
    if (showContact) ContactDialog(onDismiss = { showContact = false })
    val accent = LocalAccentColor.current
    Column(
        modifier
            .fillMaxSize()
            .background(PageBg)
            .verticalScroll(rememberScrollState())
            .padding(top = 10.dp)
    ) {
        Column(Modifier.fillMaxWidth().background(CardBg, RoundedCornerShape(8.dp))) {
            entries.forEach { (title, route) ->
                Text(
                    text = title,
                    color = if (route == selectedRoute) accent else TextPrimary,
                    style = MaterialTheme.typography.bodyLarge,
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { if (route == ABOUT_CONTACT) showContact = true else onOpen(route) }
                        .padding(horizontal = 12.dp, vertical = 14.dp),
                )
            }
        }
        Spacer(Modifier.height(12.dp))
        Text("NewTuner", color = TextSecondary, style = MaterialTheme.typography.bodySmall, modifier = Modifier.align(Alignment.CenterHorizontally))
    }
}

/**
 * About list with its own back row ("关于"), for the detail host of the settings shell, which
 * passes its settings view model. The ad entry arguments are the shell's; this list offers no ad
 * entries, so they are not shown.
 */
@Composable
fun AboutListPage(
    viewModel: ViewModel,
    isDarkTheme: Boolean,
    openFeatureIntroduction: () -> Unit,
    openFaq: () -> Unit,
    openLegal: () -> Unit,
    openLibraries: () -> Unit,
    navigateBack: () -> Unit,
    openTemporaryLoginAd: () -> Unit = {},
    openBannerAd: () -> Unit = {},
    openHybridPlayerAd: () -> Unit = {},
    temporaryLoginAdUnlockEnabled: Boolean = false,
    temporaryLoginWebGateEnabled: Boolean = false,
    adaptiveHorizontalPaddingDp: Dp = 16.dp,
) {
    Column(Modifier.fillMaxSize().background(PageBg).padding(horizontal = adaptiveHorizontalPaddingDp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                Modifier.size(48.dp).clickable(onClick = navigateBack),
                contentAlignment = Alignment.Center,
                content = ComposableSingletonsAboutListPageKt.`lambda$-1434158879`,
            )
            ComposableSingletonsAboutListPageKt.`lambda$-1749032434`()
        }
        AboutEntryList(
            selectedRoute = "",
            onOpen = { route ->
                when (route) {
                    "AboutFeature" -> openFeatureIntroduction()
                    "AboutFaq" -> openFaq()
                    "AboutLegal" -> openLegal()
                    "AboutLibraries" -> openLibraries()
                }
            },
            entries = aboutEntries.filter { it.second != "about_notation_adapt" },
        )
    }
}
