package com.dormerex.NewTuner.ui.components

import androidx.annotation.DrawableRes
import com.dormerex.NewTuner.utils.NoteUtils

/**
 * An instrument picture and where its strings sit on it: peg (top) and bridge (bottom) positions as
 * fractions of the picture height, paired in order with a preset's top and bottom notes.
 */
internal data class InstrumentLayout(
    @DrawableRes val imageRes: Int,
    val treblePegFractions: List<Float>,
    val trebleBridgeFractions: List<Float>
)

/**
 * A named tuning: note names with octave ("E2", "F#3", "Bb2"); [allNotes] lists every string when
 * the instrument has more than the drawn ones (古筝).
 */
internal data class InstrumentTuningPreset(
    val id: String,
    val name: String,
    val topNotes: List<String>,
    val bottomNotes: List<String>,
    val allNotes: List<String> = topNotes + bottomNotes
)

/** MIDI number of a note string such as "A4" or "Bb2"; null when it cannot be parsed. */
internal fun midiOfNoteStringOrNull(note: String): Int? = NoteUtils.midiFromName(note)
