/*
 * Shows a scrollable settings page that lists note-naming schemes and saves the chosen one to the
 * app's preferences DataStore. Each row shows a title, a sample pattern and a radio button. The
 * page reads the stored NOTATION value as state and keeps a local copy of the selection so a tap
 * shows at once. It writes the new key in a coroutine, and the next DataStore emission replaces
 * the local copy. CardBlock wraps the rows in a rounded card, and ThinDivider draws the lines
 * between them.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences

import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.getAppDataStore
import com.dormerex.NewTuner.services.NotationKey
import com.dormerex.NewTuner.services.parseNotationKey
import com.dormerex.NewTuner.ui.common.BottomInsetsSpacer
import com.dormerex.NewTuner.ui.common.consumeVerticalSystemInsets
import com.dormerex.NewTuner.ui.theme.CardBg
import com.dormerex.NewTuner.ui.theme.DividerColor
import com.dormerex.NewTuner.ui.theme.PageBg
import com.dormerex.NewTuner.ui.theme.TextPrimary
import com.dormerex.NewTuner.ui.theme.TextSecondary
import com.dormerex.NewTuner.ui.utils.noRippleClick

import kotlinx.coroutines.launch


/**
 * List order is display order. Each entry pairs a NotationKey with a title and a pattern string,
 * and both strings are shown exactly as written.
 */
private val OPTIONS = listOf(
    NotationItem(NotationKey.EN, "英语", "C/C♯/D/E♭/E/F/F♯/G/A♭/A/B♭/B"),
    NotationItem(NotationKey.EN_SHARP, "英语（♯）", "C/C♯/D/D♯/E/F/F♯/G/G♯/A/A♯/B"),
    NotationItem(NotationKey.EN_FLAT, "英语（♭）", "C/D♭/D/E♭/E/F/G♭/G/A♭/A/B♭/B"),
    NotationItem(NotationKey.SOLF_SHARP, "固定唱名（♯）", "Do/Do♯/Re/Re♯/Mi/Fa/Fa♯/Sol/Sol♯/La/La♯/Si"),
    NotationItem(NotationKey.SOLF_FLAT, "固定唱名（♭）", "Do/Re♭/Re/Mi♭/Mi/Fa/Sol♭/Sol/La♭/La/Si♭/Si"),
    NotationItem(NotationKey.FR_SHARP, "法语（♯）", "Ut/Ut♯/Re/Re♯/Mi/Fa/Fa♯/Sol/Sol♯/La/La♯/Si"),
    NotationItem(NotationKey.FR_FLAT, "法语（♭）", "Ut/Re♭/Re/Mi♭/Mi/Fa/Sol♭/Sol/La♭/La/Si♭/Si"),
    NotationItem(NotationKey.MOVABLE_DO_RAISED, "首调唱名（♯）", "Do/Di/Re/Ri/Mi/Fa/Fi/Sol/Si/La/Li/Ti"),
    NotationItem(NotationKey.MOVABLE_DO_LOWERED, "首调唱名（♭）", "Do/Ra/Re/Me/Mi/Fa/Se/Sol/Le/La/Te/Ti"),
    NotationItem(NotationKey.NE_SHARP, "北欧（is）", "C/Cis/D/Dis/E/F/Fis/G/Gis/A/Ais/H"),
    NotationItem(NotationKey.NE_FLAT, "北欧（es）", "C/Des/D/Es/E/F/Ges/G/As/A/B/H"),
    NotationItem(NotationKey.NE_MIXED, "北欧", "C/C♯/D/E♭/E/F/F♯/G/A♭/A/B/H"),
    NotationItem(NotationKey.INDIAN, "印度", "S/r/R/g/G/m/M/P/d/D/n/N")
)


/**
 * selectedColor only tints the radio buttons. bottomExtra is added to the bottom spacer so callers
 * can reserve extra room below the card.
 */
@Composable
fun NotationSettingsPage(selectedColor: Color, bottomExtra: Dp = 0.dp) {
    val context = LocalContext.current
    // The initial value is emptyPreferences, so until the DataStore emits, the first frames find
    // no key and show the default selection.
    val prefs = context.getAppDataStore().data.collectAsState(initial = emptyPreferences()).value
    val scope = rememberCoroutineScope()
    // Keying remember on prefs recreates this state on every emission. A local assignment shows a
    // tap immediately, and the persisted value replaces it once the write is read back.
    var current by remember(prefs) {
        // A missing key falls back to the string form of NotationKey.EN, so a fresh install
        // selects the plain English scheme.
        mutableStateOf(com.dormerex.NewTuner.services.parseNotationKey(prefs[PrefKeys.NOTATION] ?: NotationKey.EN.toString()))
    }

    val scroll = rememberScrollState()
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(PageBg)
            .consumeVerticalSystemInsets()
            .padding(start = 16.dp, top = 10.dp, end = 16.dp)
            .verticalScroll(scroll)
    ) {
        CardBlock {
            OPTIONS.forEach { item ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp)
                        .noRippleClick({
                            // The guard skips a DataStore write when the already-selected row is
                            // tapped again.
                            if (current != item.key) {
                                current = item.key
                                // edit suspends, so it runs in the composition's scope, which is
                                // cancelled when the page leaves composition.
                                scope.launch {
                                    // The key is stored through toString and read back through
                                    // parseNotationKey, so those two forms must match.
                                    context.getAppDataStore().edit { mp ->
                                        mp[PrefKeys.NOTATION] = item.key.toString()
                                    }
                                }
                            }
                        })
                        .padding(end = 10.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) lets the text column take all the width the radio button leaves,
                    // which keeps the button at the row's end.
                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Center
                    ) {
                        Text(
                            text = item.title,
                            color = TextPrimary,
                            style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.Medium)
                        )
                        Text(
                            text = item.pattern,
                            color = TextSecondary,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                    // The radio button repeats the row's click logic, so tapping either one
                    // selects the item and saves it.
                    RadioButton(
                        selected = current == item.key,
                        onClick = {
                            if (current != item.key) {
                                current = item.key
                                scope.launch {
                                    context.getAppDataStore().edit { mp ->
                                        mp[PrefKeys.NOTATION] = item.key.toString()
                                    }
                                }
                            }
                        },
                        colors = RadioButtonDefaults.colors(
                            selectedColor = selectedColor,
                            unselectedColor = TextSecondary,
                            disabledSelectedColor = selectedColor.copy(alpha = 0.4f),
                            disabledUnselectedColor = TextSecondary.copy(alpha = 0.4f)
                        )
                    )
                }
                // Dividers go between rows only. With 13 options this draws 12 lines and none
                // after the last row.
                if (item != OPTIONS.last()) ThinDivider(fullWidth = true)
            }
        }
        // bottomExtra is added to the last argument, so a nonzero value lengthens the space after
        // the card.
        com.dormerex.NewTuner.ui.common.BottomInsetsSpacer(false, 12.dp, 12.dp + bottomExtra)
    }
}


/**
 * clip comes before background so the card colour takes the theme's medium rounded shape. The
 * horizontal padding applies inside that shape.
 */
@Composable
private fun CardBlock(content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.medium)
            .background(CardBg)
            .padding(horizontal = 10.dp)
    ) { content() }
}

@Composable
private fun ThinDivider(fullWidth: Boolean = false) {
    // fullWidth removes the 45.dp start inset. The only call here passes true, so the dividers run
    // from the card's padding edge to 10.dp short of the end.
    val left = if (fullWidth) 0.dp else 45.dp
    Divider(
        modifier = Modifier.padding(start = left, end = 10.dp),
        thickness = 0.5.dp,
        color = DividerColor
    )
}
