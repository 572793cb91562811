package com.dormerex.NewTuner.ui.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.ViewModel
import com.dormerex.NewTuner.ui.about.AboutEntryList

/**
 * Route of the about entry last opened, marked in the list; blank when none is selected. The shell
 * sets it through its settings view model.
 */
private val selectedAboutRoute = mutableStateOf("")

fun ViewModel.selectAboutItem(route: String) { selectedAboutRoute.value = route }

fun ViewModel.openAboutPage(route: String) = selectAboutItem(route)

/**
 * "About" destination of the settings shell: the about list; each entry's route goes to
 * [onOpenPage] (the contact entry opens its dialog in place).
 */
@Composable
fun AboutPage(modifier: Modifier = Modifier, viewModel: ViewModel, onOpenPage: (String) -> Unit) {
    AboutEntryList(
        selectedRoute = selectedAboutRoute.value,
        onOpen = onOpenPage,
        modifier = modifier.padding(horizontal = 16.dp),
    )
}
