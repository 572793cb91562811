/*
 * Renders a settings page for choosing one style for the tuner's top area and one for its middle
 * area, each saved as a string in the app's preferences DataStore under PrefKeys.TUNER_TOP_STYLE
 * and PrefKeys.TUNER_MID_STYLE. Each card collects its key from the DataStore data flow into
 * Compose state, with a default for a missing key, and that value alone decides which radio button
 * is checked. A tap on a row or its button launches a write with edit on a remembered main-thread
 * scope. The new value then returns through the flow and recomposes the card. No selection is held
 * locally.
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
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.edit
import com.dormerex.NewTuner.data.PrefKeys

import com.dormerex.NewTuner.data.getAppDataStore
import com.dormerex.NewTuner.ui.common.BottomInsetsSpacer
import com.dormerex.NewTuner.ui.common.consumeVerticalSystemInsets
import com.dormerex.NewTuner.ui.theme.CardBg
import com.dormerex.NewTuner.ui.theme.DividerColor
import com.dormerex.NewTuner.ui.theme.PageBg
import com.dormerex.NewTuner.ui.theme.TextPrimary
import com.dormerex.NewTuner.ui.theme.TextSecondary
import com.dormerex.NewTuner.ui.utils.noRippleClick

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Shows the two style pickers in a scrolling column. accentColor tints only the checked radio
 * buttons. extraBottom is added to the 12.dp passed last to BottomInsetsSpacer, so extraBottom =
 * 56.dp passes 68.dp.
 */
@Composable
fun TunerStyleScreen(accentColor: Color, extraBottom: Dp = 0.dp) {
    // The Context is needed only to reach getAppDataStore(), both for reading each key and for the
    // writes launched from the click handlers.
    val ctx = LocalContext.current
    // Created once and shared by every click handler below. edit is a suspend function and the
    // click lambdas are not, so each write is a separate launch on this scope.
    val scope = rememberCoroutineScopeFix()

    // Modifier order matters here. The padding is applied before verticalScroll, so the 16.dp
    // sides and 10.dp top stay fixed around the scrolling content rather than scrolling with it.
    // There is no bottom padding; bottom spacing comes from the spacer at the end of the content.
    Column(
        Modifier
            .fillMaxSize()
            .background(PageBg)
            .consumeVerticalSystemInsets()
            .padding(start = 16.dp, top = 10.dp, end = 16.dp)
            .verticalScroll(rememberScrollState())
    ) {
        // first = true removes the header's top padding, because the column already adds 10.dp at
        // the top.
        SectionHeader("调音器顶部样式", first = true)
        SectionCard {
            // The elvis fallback and the initial value are both "TITLE", so a fresh install with
            // no saved key and the first frame, drawn before DataStore has emitted, show the same
            // choice. If a different value is stored, the selection switches once the first
            // emission arrives.
            val titleFlow = ctx.getAppDataStore().data
                .map { it[PrefKeys.TUNER_TOP_STYLE] ?: "TITLE" }
                .collectAsState(initial = "TITLE")
            // current may hold any stored string, not only the two offered here. For an unknown
            // value such as "FOO", neither button is checked, and a tap on either row writes its
            // value because the inequality test passes.
            val current = titleFlow.value

            Row(
                modifier = Modifier
                    .height(56.dp)
                    .fillMaxWidth()
                    .noRippleClick {
                        // The guard skips the write when this option is already stored, so
                        // repeated taps on the checked row start no DataStore edit. The row and
                        // its RadioButton carry the same write, so tapping the label or the button
                        // gives the same result.
                        if (current != "TITLE") scope.launch {
                            ctx.getAppDataStore().edit { it[PrefKeys.TUNER_TOP_STYLE] = "TITLE" }
                        }
                    }
                    .padding(end = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) gives the label column all the width the RadioButton does not need,
                // which pushes the button to the row's right end.
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = "大音名标题",
                        color = TextPrimary,
                        fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.bodyLarge
                    )
                }
                // selected is computed from current on each recomposition. The button therefore
                // flips only after the written value comes back through the flow, not at the
                // moment of the tap.
                RadioButton(
                    selected = current == "TITLE",
                    onClick = {
                        if (current != "TITLE") {
                            scope.launch {
                                ctx.getAppDataStore().edit { it[PrefKeys.TUNER_TOP_STYLE] = "TITLE" }
                            }
                        }
                    },
                    colors = RadioButtonDefaults.colors(selectedColor = accentColor, unselectedColor = TextSecondary, disabledSelectedColor = accentColor.copy(alpha = 0.4f), disabledUnselectedColor = TextSecondary.copy(alpha = 0.4f))
                )
            }

            // With the default fullWidth, the divider starts at the card's 10.dp inner padding and
            // stops 10.dp short of the right edge.
            ThinDivider()

            Row(
                modifier = Modifier
                    .height(56.dp)
                    .fillMaxWidth()
                    .noRippleClick {
                        if (current != "TICKER") scope.launch {
                            ctx.getAppDataStore().edit { it[PrefKeys.TUNER_TOP_STYLE] = "TICKER" }
                        }
                    }
                    .padding(end = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = "滚动大音名",
                        color = TextPrimary,
                        fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.bodyLarge
                    )
                }
                RadioButton(
                    selected = current == "TICKER",
                    onClick = {
                        if (current != "TICKER") {
                            scope.launch {
                                ctx.getAppDataStore().edit { it[PrefKeys.TUNER_TOP_STYLE] = "TICKER" }
                            }
                        }
                    },
                    colors = RadioButtonDefaults.colors(selectedColor = accentColor, unselectedColor = TextSecondary, disabledSelectedColor = accentColor.copy(alpha = 0.4f), disabledUnselectedColor = TextSecondary.copy(alpha = 0.4f))
                )
            }
        }

        // Without first, this header gets 6.dp of top padding, which separates it from the card
        // above.
        SectionHeader("调音器中部样式")
        SectionCard {
            // Same read pattern as the first card, with "INSTRUMENT_GUIDE" as both the missing-key
            // fallback and the value shown before the first emission.
            val guideFlow = ctx.getAppDataStore().data
                .map { it[PrefKeys.TUNER_MID_STYLE] ?: "INSTRUMENT_GUIDE" }
                .collectAsState(initial = "INSTRUMENT_GUIDE")
            // This is a separate `current` from the one in the first card. Each card reads and
            // writes only its own key, PrefKeys.TUNER_TOP_STYLE or PrefKeys.TUNER_MID_STYLE.
            val current = guideFlow.value

            // The six rows that follow share one layout and differ only in the string they compare
            // and store. Adding an option here means adding a Row with a new string and a
            // ThinDivider before it.
            Row(
                modifier = Modifier
                    .height(56.dp)
                    .fillMaxWidth()
                    .noRippleClick {
                        if (current != "INSTRUMENT_GUIDE") scope.launch {
                            ctx.getAppDataStore().edit { it[PrefKeys.TUNER_MID_STYLE] = "INSTRUMENT_GUIDE" }
                        }
                    }
                    .padding(end = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = "乐器调音指引",
                        color = TextPrimary,
                        fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.bodyLarge
                    )
                }
                RadioButton(
                    selected = current == "INSTRUMENT_GUIDE",
                    onClick = {
                        if (current != "INSTRUMENT_GUIDE") {
                            scope.launch {
                                ctx.getAppDataStore().edit { it[PrefKeys.TUNER_MID_STYLE] = "INSTRUMENT_GUIDE" }
                            }
                        }
                    },
                    colors = RadioButtonDefaults.colors(selectedColor = accentColor, unselectedColor = TextSecondary, disabledSelectedColor = accentColor.copy(alpha = 0.4f), disabledUnselectedColor = TextSecondary.copy(alpha = 0.4f))
                )
            }

            ThinDivider()

            Row(
                modifier = Modifier
                    .height(56.dp)
                    .fillMaxWidth()
                    .noRippleClick {
                        // Matching is exact string equality, so "DIAL" and "DIALMETER" are
                        // distinct choices, and storing one never checks the other.
                        if (current != "DIAL") scope.launch {
                            ctx.getAppDataStore().edit { it[PrefKeys.TUNER_MID_STYLE] = "DIAL" }
                        }
                    }
                    .padding(end = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = "圆形刻度盘指针",
                        color = TextPrimary,
                        fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.bodyLarge
                    )
                }
                RadioButton(
                    selected = current == "DIAL",
                    onClick = {
                        if (current != "DIAL") {
                            scope.launch {
                                ctx.getAppDataStore().edit { it[PrefKeys.TUNER_MID_STYLE] = "DIAL" }
                            }
                        }
                    },
                    colors = RadioButtonDefaults.colors(selectedColor = accentColor, unselectedColor = TextSecondary, disabledSelectedColor = accentColor.copy(alpha = 0.4f), disabledUnselectedColor = TextSecondary.copy(alpha = 0.4f))
                )
            }

            ThinDivider()

            Row(
                modifier = Modifier
                    .height(56.dp)
                    .fillMaxWidth()
                    .noRippleClick {
                        // Like every write here, this edit sets only PrefKeys.TUNER_MID_STYLE;
                        // other keys in the same preferences are left as they are.
                        if (current != "HISTORY") scope.launch {
                            ctx.getAppDataStore().edit { it[PrefKeys.TUNER_MID_STYLE] = "HISTORY" }
                        }
                    }
                    .padding(end = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = "历史音准图",
                        color = TextPrimary,
                        fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.bodyLarge
                    )
                }
                RadioButton(
                    selected = current == "HISTORY",
                    onClick = {
                        if (current != "HISTORY") {
                            scope.launch {
                                ctx.getAppDataStore().edit { it[PrefKeys.TUNER_MID_STYLE] = "HISTORY" }
                            }
                        }
                    },
                    colors = RadioButtonDefaults.colors(selectedColor = accentColor, unselectedColor = TextSecondary, disabledSelectedColor = accentColor.copy(alpha = 0.4f), disabledUnselectedColor = TextSecondary.copy(alpha = 0.4f))
                )
            }

            ThinDivider()

            Row(
                modifier = Modifier
                    .height(56.dp)
                    .fillMaxWidth()
                    .noRippleClick {
                        if (current != "SPECTRUM") scope.launch {
                            ctx.getAppDataStore().edit { it[PrefKeys.TUNER_MID_STYLE] = "SPECTRUM" }
                        }
                    }
                    .padding(end = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = "频谱显示",
                        color = TextPrimary,
                        fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.bodyLarge
                    )
                }
                RadioButton(
                    selected = current == "SPECTRUM",
                    onClick = {
                        if (current != "SPECTRUM") {
                            scope.launch {
                                ctx.getAppDataStore().edit { it[PrefKeys.TUNER_MID_STYLE] = "SPECTRUM" }
                            }
                        }
                    },
                    colors = RadioButtonDefaults.colors(selectedColor = accentColor, unselectedColor = TextSecondary, disabledSelectedColor = accentColor.copy(alpha = 0.4f), disabledUnselectedColor = TextSecondary.copy(alpha = 0.4f))
                )
            }

            ThinDivider()

            Row(
                modifier = Modifier
                    .height(56.dp)
                    .fillMaxWidth()
                    .noRippleClick {
                        // Tapping here while "DIAL" is stored writes "DIALMETER". The flow then
                        // emits it, and on the next recomposition the DIAL row is unchecked and
                        // this one is checked.
                        if (current != "DIALMETER") scope.launch {
                            ctx.getAppDataStore().edit { it[PrefKeys.TUNER_MID_STYLE] = "DIALMETER" }
                        }
                    }
                    .padding(end = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = "音分频谱显示",
                        color = TextPrimary,
                        fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.bodyLarge
                    )
                }
                RadioButton(
                    selected = current == "DIALMETER",
                    onClick = {
                        if (current != "DIALMETER") {
                            scope.launch {
                                ctx.getAppDataStore().edit { it[PrefKeys.TUNER_MID_STYLE] = "DIALMETER" }
                            }
                        }
                    },
                    colors = RadioButtonDefaults.colors(selectedColor = accentColor, unselectedColor = TextSecondary, disabledSelectedColor = accentColor.copy(alpha = 0.4f), disabledUnselectedColor = TextSecondary.copy(alpha = 0.4f))
                )
            }

            ThinDivider()

            Row(
                modifier = Modifier
                    .height(56.dp)
                    .fillMaxWidth()
                    .noRippleClick {
                        // This is the last option in the card, so no ThinDivider follows it.
                        if (current != "HEATMAP") scope.launch {
                            ctx.getAppDataStore().edit { it[PrefKeys.TUNER_MID_STYLE] = "HEATMAP" }
                        }
                    }
                    .padding(end = 10.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        text = "时-频热力图",
                        color = TextPrimary,
                        fontWeight = FontWeight.Medium,
                        style = MaterialTheme.typography.bodyLarge
                    )
                }
                RadioButton(
                    selected = current == "HEATMAP",
                    onClick = {
                        if (current != "HEATMAP") {
                            scope.launch {
                                ctx.getAppDataStore().edit { it[PrefKeys.TUNER_MID_STYLE] = "HEATMAP" }
                            }
                        }
                    },
                    colors = RadioButtonDefaults.colors(selectedColor = accentColor, unselectedColor = TextSecondary, disabledSelectedColor = accentColor.copy(alpha = 0.4f), disabledUnselectedColor = TextSecondary.copy(alpha = 0.4f))
                )
            }

        }
        // It sits after both cards inside the scrolling column, so the space it adds scrolls with
        // the content. Its last argument is 12.dp plus extraBottom, for example 12.dp + 20.dp =
        // 32.dp.
        BottomInsetsSpacer(false, 12.dp, 12.dp + extraBottom)
    }
}

/**
 * Small label in the secondary color above a card. Start padding of 4.dp sets the text slightly in
 * from the card edge. Top padding is 0.dp for the first header and 6.dp for the others, and bottom
 * padding is always 6.dp, so a later section gets 6.dp above its header and 6.dp between the
 * header and its card.
 */
@Composable
private fun SectionHeader(title: String, first: Boolean = false) {
    // Copies the theme's labelMedium and overrides only color and weight, so font size and line
    // height still follow MaterialTheme.
    val labelStyle = MaterialTheme.typography.labelMedium.copy(
        color = TextSecondary,
        fontWeight = FontWeight.Medium
    )
    Text(
        text = title,
        style = labelStyle,
        modifier = Modifier
            .padding(start = 4.dp, top = if (first) 0.dp else 6.dp, bottom = 6.dp)
    )
}

/**
 * Groups rows on a rounded card. clip comes before background so the fill takes the rounded
 * corners of the medium shape. padding comes last so the rows are inset 10.dp horizontally inside
 * the fill instead of the fill shrinking. The lambda becomes the Column's own content, so rows
 * stack with no extra spacing.
 */
@Composable
private fun SectionCard(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(MaterialTheme.shapes.medium)
            .background(CardBg)
            .padding(horizontal = 10.dp),
        content = content
    )
}

/**
 * Half-dp line between rows. fullWidth = false would indent the start by 45.dp. The end is always
 * inset 10.dp, in addition to the card's 10.dp horizontal padding.
 */
@Composable
private fun ThinDivider(fullWidth: Boolean = true) {
    Divider(
        modifier = Modifier.padding(start = if (fullWidth) 0.dp else 45.dp, end = 10.dp),
        thickness = 0.5.dp,
        color = DividerColor
    )
}

/**
 * remember with no keys builds the scope once and keeps it across recompositions of the caller.
 * With Dispatchers.Main.immediate, a launch from a click handler, which already runs on the main
 * thread, starts at once and runs up to its first suspension, here the DataStore edit.
 */
@Composable
private fun rememberCoroutineScopeFix(): CoroutineScope =
    remember { CoroutineScope(Dispatchers.Main.immediate) }
