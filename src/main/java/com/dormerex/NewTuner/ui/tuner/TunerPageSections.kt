/*
 * Draws the parts of the tuner page from a single TunerUiState. TopSection shows the tab switch,
 * the note and the cents line; BottomSection is the reference octave stepper; MainDial fills the
 * middle; the two landscape panes combine these. The tab decides what each part reads. Tab 1 uses
 * the ref* fields and the note ring for playing a reference tone, and tab 0 uses the detected
 * display* and stable* fields. TopSection is given the tab as a parameter, while MainDial reads
 * uiState.selectedTabIndex. Apart from the instrument guide's preset choice, these composables
 * keep no state: taps leave through callbacks or TunerViewModel calls.
 */
package com.dormerex.NewTuner.ui.tuner

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dormerex.NewTuner.data.NoteOct
import com.dormerex.NewTuner.data.TunerMidStyle
import com.dormerex.NewTuner.data.TunerTopStyle
import com.dormerex.NewTuner.data.TunerUiState
import com.dormerex.NewTuner.services.getDisplayNote
import com.dormerex.NewTuner.ui.components.CentsDialMeter
import com.dormerex.NewTuner.ui.components.SpectrogramHeatmap
import com.dormerex.NewTuner.ui.components.SpectrumChart
import com.dormerex.NewTuner.ui.components.SpectrumFooterInfo
import com.dormerex.NewTuner.ui.components.HistoryPitchChart
import com.dormerex.NewTuner.ui.components.InstrumentTuningRegistry
import com.dormerex.NewTuner.ui.components.NoteRingHotspots
import com.dormerex.NewTuner.ui.components.PitchPoint
import com.dormerex.NewTuner.ui.components.TunerDial
import com.dormerex.NewTuner.ui.theme.AccentColor
import com.dormerex.NewTuner.ui.theme.ButtonInactiveBg
import com.dormerex.NewTuner.ui.theme.DialNoteColor
import com.dormerex.NewTuner.ui.theme.DialTickColor
import com.dormerex.NewTuner.ui.theme.TextPrimary
import com.dormerex.NewTuner.ui.theme.TextSecondary
import com.dormerex.NewTuner.utils.NoteUtils
import java.util.Locale

/** Tab 0: live tuning; tab 1: reference tone. */
private val TAB_TITLES = listOf("调音", "参考音")

/** A pane counts as about as tall as its parent when height / width is at most 1.15. */
fun isVisualHeightCloseToParent(paneHeight: Dp, paneWidth: Dp): Boolean =
    paneWidth > 0.dp && paneHeight / paneWidth <= 1.15f

/** Top of the tuner page: tab switch, then the note title (or ticker) with status and cents. */
@Composable
fun TopSection(
    modifier: Modifier = Modifier,
    uiState: TunerUiState,
    selectedTab: Int,
    onTabSelected: (Int) -> Unit,
    style: TunerTopStyle
) {
    // SpaceEvenly spreads the tab row, the title and the status line over the height the caller
    // gives.
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.SpaceEvenly) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // A tap only reports its index; the caller owns selectedTab and must pass the new
            // value back.
            TAB_TITLES.forEachIndexed { i, title ->
                Text(
                    title,
                    color = if (i == selectedTab) Color.White else TextPrimary,
                    modifier = Modifier.clip(RoundedCornerShape(50))
                        .background(if (i == selectedTab) AccentColor else ButtonInactiveBg)
                        .clickable { onTabSelected(i) }
                        .padding(horizontal = 16.dp, vertical = 6.dp)
                )
            }
        }
        // Tab 1 always shows the reference note as a plain title; the ticker style applies only to
        // tab 0.
        if (selectedTab == 1) {
            NoteTitle(uiState.refDisplayBaseNote + uiState.refDisplayAccidental, uiState.refOctave.toString())
        } else if (style == TunerTopStyle.TICKER) {
            NoteTickerRow(uiState)
        } else {
            // Example: base "C", accidental "#" and octave 4 give the title "C#" with a smaller
            // "4" beside it.
            NoteTitle(uiState.displayBaseNote + uiState.displayAccidental, uiState.displayOctave.toString())
        }
        // Tab 1 forces an empty status, and an empty status prints a single space instead of the
        // cents. Example: centsOffset -4.06 prints "-4.1¢" after the status. Locale.US keeps the
        // decimal separator a dot.
        val status = if (selectedTab == 1) "" else uiState.statusHysteresis
        Text(
            if (status.isEmpty()) " " else "$status  ${String.format(Locale.US, "%+.1f", uiState.centsOffset)}¢",
            color = TextSecondary, fontSize = 16.sp
        )
    }
}

@Composable
private fun NoteTitle(note: String, octave: String) {
    // Bottom alignment lines the small octave digit up with the foot of the large note name.
    Row(verticalAlignment = Alignment.Bottom) {
        Text(note, fontSize = 64.sp, fontWeight = FontWeight.Bold, color = TextPrimary)
        Text(octave, fontSize = 24.sp, color = TextSecondary, modifier = Modifier.padding(bottom = 10.dp))
    }
}

/** Ticker style: the twelve notes in the current notation, the stable (shown) note highlighted. */
@Composable
private fun NoteTickerRow(uiState: TunerUiState) {
    // stableNote is shifted by -transposeSemitones through NoteUtils. Only .note is kept, so the
    // octave plays no part in which name lights up.
    val shown = NoteUtils.transposeNoteOctave(uiState.stableNote, uiState.stableOctave, -uiState.transposeSemitones).note
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
        // Matching uses internal names; getDisplayNote changes only the text, so the notation mode
        // never changes which entry is highlighted.
        NoteUtils.getInternalNotes().forEach { n ->
            val on = n == shown
            Text(
                getDisplayNote(n, uiState.notationMode),
                fontSize = if (on) 30.sp else 16.sp,
                fontWeight = if (on) FontWeight.Bold else FontWeight.Normal,
                color = if (on) AccentColor else TextSecondary
            )
        }
    }
}

/** Bottom of the tuner page: reference octave stepper. */
@Composable
fun BottomSection(
    modifier: Modifier = Modifier,
    uiState: TunerUiState,
    onOctaveChange: (Int) -> Unit
) {
    // Octaves 1 to 7 are offered. A refOctave outside that range leaves no button highlighted.
    Row(modifier, horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically) {
        (1..7).forEach { oct ->
            val on = oct == uiState.refOctave
            // Button size and font come from uiState.layout, so the stepper scales with the
            // computed layout.
            Box(
                Modifier.padding(3.dp).size(uiState.layout.octBtnSize).clip(CircleShape)
                    .background(if (on) AccentColor else ButtonInactiveBg)
                    .clickable { onOctaveChange(oct) },
                contentAlignment = Alignment.Center
            ) { Text("$oct", color = if (on) Color.White else TextPrimary, fontSize = uiState.layout.octBtnFontSize) }
        }
    }
}

/** Landscape left pane: the top section above the octave stepper. */
@Composable
fun LeftPaneLandscape(
    modifier: Modifier = Modifier,
    uiState: TunerUiState,
    selectedTab: Int,
    onTabSelected: (Int) -> Unit,
    onOctaveChange: (Int) -> Unit,
    style: TunerTopStyle
) {
    Column(modifier) {
        // TopSection takes the height left over after the fixed 56dp stepper.
        TopSection(Modifier.weight(1f).fillMaxWidth(), uiState, selectedTab, onTabSelected, style)
        BottomSection(Modifier.fillMaxWidth().height(56.dp), uiState, onOctaveChange)
    }
}

/** Landscape right pane: the main dial, reporting its size (dp) once measured. */
@Composable
fun RightPaneLandscape(
    modifier: Modifier = Modifier,
    uiState: TunerUiState,
    onRefSelected: (String) -> Unit,
    onToggleRef: () -> Unit,
    onMainSizeKnownPx: (Float, Float) -> Unit,
    midStyle: TunerMidStyle,
    pitchHistory: List<PitchPoint>,
    viewModel: TunerViewModel,
    onOpenLogin: () -> Unit,
    onOpenMemberDetail: () -> Unit
) {
    BoxWithConstraints(modifier, contentAlignment = Alignment.Center) {
        // maxWidth.value and maxHeight.value are dp numbers, and these are what onMainSizeKnownPx
        // receives.
        val w = maxWidth.value
        val h = maxHeight.value
        // Keyed on both sizes, the callback runs once for each new size rather than on every
        // recomposition.
        androidx.compose.runtime.LaunchedEffect(w, h) { onMainSizeKnownPx(w, h) }
        // The dial is drawn at uiState.layout.dialDiameter, not at the pane's measured size.
        MainDial(uiState.layout.dialDiameter, uiState, onRefSelected, onToggleRef, midStyle, pitchHistory, viewModel, onOpenLogin, onOpenMemberDetail)
    }
}

/** The footer line of the spectrum and heatmap styles: the shown note, its frequency and the tuning settings. */
private fun spectrumFooterInfo(s: TunerUiState) = SpectrumFooterInfo(
    s.displayBaseNote, s.displayAccidental, s.displayOctave, s.detectedFreqHz,
    "移调：%+d".format(s.transposeSemitones), s.temperamentLabel, s.a4Hz
)

/**
 * The middle of the tuner page. Tab 1 shows the note ring to pick and play a reference note; tab 0
 * shows the live reading in the chosen middle style.
 */
@Composable
fun MainDial(
    dialDiameter: Dp,
    uiState: TunerUiState,
    onRefNoteChanged: (String) -> Unit,
    onToggleRef: () -> Unit,
    midStyle: TunerMidStyle,
    pitchHistory: List<PitchPoint>,
    viewModel: TunerViewModel,
    onOpenLogin: () -> Unit,
    onOpenMemberDetail: () -> Unit
) {
    // The square dialDiameter box is used only by the ring, dial, meter and guide. The history,
    // spectrum and heatmap styles fill their parent instead.
    val dialMod = Modifier.size(dialDiameter)
    if (uiState.selectedTabIndex == 1) {
        Box(dialMod, contentAlignment = Alignment.Center) {
            // The angle uses 0 cents, so the needle points straight at the chosen reference note.
            TunerDial(
                modifier = Modifier.fillMaxSize(),
                angleDeg = NoteUtils.angleForNote(uiState.refNote, 0f, "C"),
                needleColor = AccentColor, hubColor = AccentColor, dialColor = DialNoteColor,
                highlightNote = uiState.refNote, showHighlight = true, highlightColor = AccentColor
            )
            // Box draws its children in order. The hotspots lie over the dial ring, and the play
            // button is drawn last, on top in the centre.
            NoteRingHotspots(Modifier.fillMaxSize(), enabled = true, selectedNote = uiState.refNote, onNoteClick = onRefNoteChanged)
            PlayButton(uiState.isRefTonePlaying, onToggleRef)
        }
        // Returning here means the live styles below are never drawn on tab 1.
        return
    }
    when (midStyle) {
        TunerMidStyle.HISTORY -> HistoryPitchChart(modifier = Modifier.fillMaxSize(), points = pitchHistory)
        // The spectrum and heatmap styles build their footer with the same helper, so both show
        // the same note, frequency and settings line.
        TunerMidStyle.SPECTRUM -> SpectrumChart(Modifier.fillMaxSize(), footerInfo = spectrumFooterInfo(uiState))
        TunerMidStyle.HEATMAP -> SpectrogramHeatmap(Modifier.fillMaxSize(), vm = viewModel, info = spectrumFooterInfo(uiState))
        // The meter is fed the detected frequency, cents and ideal frequency from uiState rather
        // than measuring anything itself.
        TunerMidStyle.DIALMETER -> CentsDialMeter(
            modifier = dialMod,
            tickColor = DialTickColor,
            externalFreqHz = uiState.detectedFreqHz,
            externalCents = uiState.centsOffset,
            externalIdealFreqHz = uiState.idealNoteFreqHz
        )
        TunerMidStyle.INSTRUMENT_GUIDE -> InstrumentGuide(dialMod, uiState, viewModel, onToggleRef)
        // The note is highlighted only while statusHysteresis is non-empty, the same condition
        // under which TopSection shows the cents.
        TunerMidStyle.DIAL -> TunerDial(
            modifier = dialMod,
            angleDeg = NoteUtils.angleForNote(uiState.stableNote, uiState.centsOffset, "C"),
            needleColor = AccentColor, hubColor = AccentColor, dialColor = DialNoteColor,
            highlightNote = uiState.stableNote, showHighlight = uiState.statusHysteresis.isNotEmpty(),
            highlightColor = AccentColor
        )
    }
}

@Composable
private fun PlayButton(playing: Boolean, onToggle: () -> Unit) {
    // The button shows ■ while the tone plays and ▶ otherwise.
    Box(
        Modifier.size(72.dp).clip(CircleShape).background(AccentColor).clickable(onClick = onToggle),
        contentAlignment = Alignment.Center
    ) { Text(if (playing) "■" else "▶", color = Color.White, fontSize = 26.sp) }
}

/**
 * Instrument guide: the instrument picture with one button per string of the chosen preset (pegs
 * on the left, bridge side on the right). Tapping a string selects it as the reference note and
 * toggles its tone; the string matching the detected note is highlighted.
 */
@Composable
private fun InstrumentGuide(modifier: Modifier, uiState: TunerUiState, viewModel: TunerViewModel, onToggleRef: () -> Unit) {
    val layout = InstrumentTuningRegistry.getLayout(uiState.currentInstrument)
    val presets = InstrumentTuningRegistry.getPresets(uiState.currentInstrument)
    // Keyed on the instrument, so the preset choice resets to the first preset whenever the
    // instrument changes.
    var presetIdx by remember(uiState.currentInstrument) { mutableStateOf(0) }
    // coerceIn keeps the index inside presets.indices if the current instrument has fewer presets.
    val preset = presets[presetIdx.coerceIn(presets.indices)]
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(
            preset.name, color = AccentColor,
            modifier = Modifier.clickable { presetIdx = (presetIdx + 1) % presets.size }.padding(4.dp)
        )
        BoxWithConstraints(Modifier.weight(1f).fillMaxWidth()) {
            val h = maxHeight
            Image(painterResource(layout.imageRes), uiState.currentInstrument, Modifier.fillMaxSize())
            // topNotes are placed at the peg fractions on the left and bottomNotes at the bridge
            // fractions on the right. zip drops any note or fraction that has no partner.
            val sides = listOf(preset.topNotes to layout.treblePegFractions, preset.bottomNotes to layout.trebleBridgeFractions)
            sides.forEachIndexed { side, (notes, fractions) ->
                notes.zip(fractions).forEach { (note, f) ->
                    val midi = NoteUtils.midiFromName(note) ?: return@forEach
                    // The MIDI number gives the note name and octave. Example: 64 gives name index
                    // 64 % 12 = 4 and octave 64 / 12 - 1 = 4.
                    val target = NoteOct(NoteUtils.indexToName(midi % 12), midi / 12 - 1)
                    // live follows the detected note. selected also needs the tone to be playing,
                    // so a reference that is set but silent is not highlighted.
                    val live = target.note == uiState.stableNote && target.octave == uiState.stableOctave
                    val selected = uiState.isRefTonePlaying && target.note == uiState.refNote && target.octave == uiState.refOctave
                    // The y offset h * f - 20.dp centres the 40dp button on that fraction of the
                    // pane height. Example: h 300dp and f 0.5 put the top at 130dp and the centre
                    // at 150dp.
                    Box(
                        Modifier.align(if (side == 0) Alignment.TopStart else Alignment.TopEnd)
                            .offset(y = h * f - 20.dp).size(40.dp).clip(CircleShape)
                            .background(if (live || selected) AccentColor else ButtonInactiveBg)
                            .clickable {
                                // The note and octave are set before the tone is toggled, so the
                                // tone uses this string's pitch.
                                viewModel.onRefNoteChanged(target.note)
                                viewModel.onRefOctaveChanged(target.octave)
                                // A tap on the string that is already playing goes to onToggleRef;
                                // a tap on any other string asks the view model to play.
                                if (selected) onToggleRef() else viewModel.onRefTonePlayToggled(true)
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        // The label is the note in the current notation followed by its octave,
                        // such as a name plus "4".
                        Text(
                            getDisplayNote(target.note, uiState.notationMode) + target.octave,
                            fontSize = 12.sp, color = if (live || selected) Color.White else TextPrimary
                        )
                    }
                }
            }
        }
        Spacer(Modifier.height(4.dp))
    }
}
