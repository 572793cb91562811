/*
 * Maps an instrument key string to the picture and marker positions drawn for it, and to the
 * tuning presets offered for it. Both methods match the same nine keys by exact string equality.
 * Anything else, including a key with different spelling or spacing, falls through to a
 * tuning-fork image and a single default preset. The two tables must stay in step: for each key,
 * the number of peg fractions equals the size of every preset's topNotes, and the number of bridge
 * fractions equals the size of its bottomNotes. Nothing is cached, so every call builds fresh
 * lists and objects.
 */
package com.dormerex.NewTuner.ui.components

import com.dormerex.NewTuner.R

/**
 * Holds no state, so either lookup can be called at any time and in any order, with the same key
 * giving equal results.
 */
internal object InstrumentTuningRegistry {
    /**
     * Each fraction lies between 0 and 1 and rises within its list. An empty bridge list, as for
     * 胡琴类 and 电贝司, pairs with presets whose bottomNotes are empty. For example, 吉他 gives pegs
     * 0.20, 0.40 and 0.60, one for each of the three topNotes in every guitar preset, such as D3,
     * A2, E2 in guitar_standard.
     */
    fun getLayout(instrument: String): InstrumentLayout {
        // Adding a key here needs a matching branch in getPresets with the same string, or that
        // key gets this layout but only the default preset. The else branch passes its arguments
        // by position: image, then peg fractions, then bridge fractions.
        return when (instrument) {
            "古筝" -> InstrumentLayout(
                imageRes = R.drawable.zheng,
                treblePegFractions = listOf(0.35f, 0.55f, 0.75f),
                trebleBridgeFractions = listOf(0.10f, 0.40f, 0.70f, 0.95f)
            )
            "古琴" -> InstrumentLayout(
                imageRes = R.drawable.guqin,
                treblePegFractions = listOf(0.35f, 0.55f, 0.75f),
                trebleBridgeFractions = listOf(0.25f, 0.45f, 0.65f, 0.85f)
            )
            "提琴类" -> InstrumentLayout(
                imageRes = R.drawable.violin,
                treblePegFractions = listOf(0.5f, 0.75f),
                trebleBridgeFractions = listOf(0.40f, 0.65f)
            )
            "胡琴类" -> InstrumentLayout(
                imageRes = R.drawable.erhu,
                treblePegFractions = listOf(0.55f, 0.85f),
                trebleBridgeFractions = emptyList()
            )
            "阮类" -> InstrumentLayout(
                imageRes = R.drawable.zhongruan,
                treblePegFractions = listOf(0.30f, 0.55f),
                trebleBridgeFractions = listOf(0.35f, 0.60f)
            )
            "琵琶" -> InstrumentLayout(
                imageRes = R.drawable.pipa,
                treblePegFractions = listOf(0.25f, 0.50f),
                trebleBridgeFractions = listOf(0.35f, 0.60f)
            )
            "尤克里里" -> InstrumentLayout(
                imageRes = R.drawable.ukulele,
                treblePegFractions = listOf(0.30f, 0.55f),
                trebleBridgeFractions = listOf(0.30f, 0.55f)
            )
            "吉他" -> InstrumentLayout(
                imageRes = R.drawable.guitar,
                treblePegFractions = listOf(0.20f, 0.40f, 0.60f),
                trebleBridgeFractions = listOf(0.20f, 0.40f, 0.60f)
            )
            "电贝司" -> InstrumentLayout(
                imageRes = R.drawable.e_bass,
                treblePegFractions = listOf(0.15f, 0.35f, 0.55f, 0.75f),
                trebleBridgeFractions = emptyList()
            )
            else -> InstrumentLayout(R.drawable.tuning_fork, listOf(0.20f, 0.50f, 0.80f), listOf(0.25f, 0.55f, 0.85f))
        }
    }

    /**
     * Returns at least one preset for every key, with the first entry in each list being the
     * standard or plain tuning. Note names are a letter, an optional # or b, and an octave digit,
     * such as F#2, Bb2 or Eb1. Both sharps and flats occur, for example Db3 in guitar_eb and C#3
     * in zheng_a. The ids are distinct across all lists. The 古琴 and most other presets pass
     * arguments by position in the order id, name, topNotes, bottomNotes.
     */
    fun getPresets(instrument: String): List<InstrumentTuningPreset> {
        // Only the six 古筝 presets set allNotes, each with 21 names. They share identical topNotes
        // and bottomNotes and differ only in allNotes. Those lists are not in pitch order (D3
        // comes before D2, and B5 before B4), so their written order must be kept. Trace for 电贝司:
        // ebass_standard gives topNotes G2, D2, A1, E1 and no bottomNotes, which matches the four
        // peg fractions and the empty bridge list in getLayout. The else preset splits six notes
        // three and three: E4, B3, G3 above and D3, A2, E2 below, matching the default layout's
        // three pegs and three bridges.
        return when (instrument) {
            "古筝" -> listOf(
                InstrumentTuningPreset(
                    id = "zheng_d_standard", 
                    name = "D调", 
                    topNotes = listOf("D2", "G2", "C3"), 
                    bottomNotes = listOf("C2", "F2", "A2", "D3"),
                    allNotes = listOf("E2", "A2", "D3", "D2", "F#2", "B2", "E3", "A3", "D4", "F#4", "F#3", "B3", "E4", "A4", "D5", "F#5", "B5", "B4", "E5", "A5", "D6")
                ),
                InstrumentTuningPreset(
                    id = "zheng_g", 
                    name = "G调", 
                    topNotes = listOf("D2", "G2", "C3"), 
                    bottomNotes = listOf("C2", "F2", "A2", "D3"),
                    allNotes = listOf("E2", "A2", "D3", "D2", "G2", "B2", "E3", "A3", "D4", "G4", "G3", "B3", "E4", "A4", "D5", "G5", "B5", "B4", "E5", "A5", "D6")
                ),
                InstrumentTuningPreset(
                    id = "zheng_c", 
                    name = "C调", 
                    topNotes = listOf("D2", "G2", "C3"), 
                    bottomNotes = listOf("C2", "F2", "A2", "D3"),
                    allNotes = listOf("E2", "A2", "D3", "D2", "G2", "C3", "E3", "A3", "D4", "G4", "G3", "C4", "E4", "A4", "D5", "G5", "C6", "C5", "E5", "A5", "D6")
                ),
                InstrumentTuningPreset(
                    id = "zheng_f", 
                    name = "F调", 
                    topNotes = listOf("D2", "G2", "C3"), 
                    bottomNotes = listOf("C2", "F2", "A2", "D3"),
                    allNotes = listOf("F2", "A2", "D3", "D2", "G2", "C3", "F3", "A3", "D4", "G4", "G3", "C4", "F4", "A4", "D5", "G5", "C6", "C5", "F5", "A5", "D6")
                ),
                InstrumentTuningPreset(
                    id = "zheng_a", 
                    name = "A调", 
                    topNotes = listOf("D2", "G2", "C3"), 
                    bottomNotes = listOf("C2", "F2", "A2", "D3"),
                    allNotes = listOf("E2", "A2", "C#3", "C#2", "F#2", "B2", "E3", "A3", "C#4", "F#4", "F#3", "B3", "E4", "A4", "C#5", "F#5", "B5", "B4", "E5", "A5", "C#6")
                ),
                InstrumentTuningPreset(
                    id = "zheng_bb", 
                    name = "♭B调", 
                    topNotes = listOf("D2", "G2", "C3"), 
                    bottomNotes = listOf("C2", "F2", "A2", "D3"),
                    allNotes = listOf("F2", "Bb2", "D3", "D2", "G2", "C3", "F3", "Bb3", "D4", "G4", "G3", "C4", "F4", "Bb4", "D5", "G5", "C6", "C5", "F5", "Bb5", "D6")
                )
            )
            "古琴" -> listOf(
                InstrumentTuningPreset("guqin_standard", "F调正调", listOf("D2", "G2", "C3"), listOf("C2", "F2", "A2", "D3")),
                InstrumentTuningPreset("guqin_j5", "♭B调紧五", listOf("D2", "G2", "C3"), listOf("C2", "F2", "Bb2", "D3")),
                InstrumentTuningPreset("guqin_m3", "C调慢三", listOf("D2", "G2", "C3"), listOf("C2", "E2", "A2", "D3")),
                InstrumentTuningPreset("guqin_j25", "♭B调紧二五", listOf("Eb2", "G2", "C3"), listOf("C2", "F2", "Bb2", "D3")),
                InstrumentTuningPreset("guqin_j257", "♭E调紧二五七", listOf("Eb2", "G2", "C3"), listOf("C2", "F2", "Bb2", "Eb3")),
                InstrumentTuningPreset("guqin_m136", "G调慢一三六", listOf("D2", "G2", "B2"), listOf("B1", "E2", "A2", "D3")),
                InstrumentTuningPreset("guqin_m346", "D调慢三四六", listOf("D2", "F#2", "B2"), listOf("C2", "E2", "A2", "D3"))
            )
            "提琴类" -> listOf(
                InstrumentTuningPreset("violin_standard", "小提琴", listOf("D4", "G3"), listOf("A4", "E5")),
                InstrumentTuningPreset("viola", "中提琴", listOf("G3", "C3"), listOf("D4", "A4")),
                InstrumentTuningPreset("cello", "大提琴", listOf("G2", "C2"), listOf("D3", "A3"))
            )
            "胡琴类" -> listOf(
                InstrumentTuningPreset("hu_standard", "二胡", listOf("D4", "A4"), emptyList()),
                InstrumentTuningPreset("hu_greatwall", "长城琴", listOf("C4", "G4"), emptyList()),
                InstrumentTuningPreset("hu_erquan", "二泉琴/中胡", listOf("G3", "D4"), emptyList()),
                InstrumentTuningPreset("hu_gaohu", "高胡G/D", listOf("G4", "D5"), emptyList()),
                InstrumentTuningPreset("hu_gaohuae", "高（板）胡A/E", listOf("A4", "E5"), emptyList()),
                InstrumentTuningPreset("hu_banhuda", "板胡D/A", listOf("D5", "A5"), emptyList()),
                InstrumentTuningPreset("hu_banhugc", "板胡G/C", listOf("G3", "C4"), emptyList()),
                InstrumentTuningPreset("hu_banhufc", "板胡F/C", listOf("F3", "C4"), emptyList())
            )
            "阮类" -> listOf(
                InstrumentTuningPreset("zhongruan_standard", "中阮", listOf("D3", "G2"), listOf("G3", "D4")),
                InstrumentTuningPreset("zhongruan_gaoyin", "高音阮", listOf("D4", "G3"), listOf("G4", "D5")),
                InstrumentTuningPreset("zhongruan_small", "小阮", listOf("A3", "D3"), listOf("D4", "A4")),
                InstrumentTuningPreset("zhongruan_big", "大阮", listOf("A2", "D2"), listOf("D3", "A3"))
            )
            "琵琶" -> listOf(
                InstrumentTuningPreset(id = "pipa_standard", name = "标准调弦", topNotes = listOf("A2", "E3"), bottomNotes = listOf("D3", "A3"))
            )
            "尤克里里" -> listOf(
                InstrumentTuningPreset("ukulele_standard", "标准调弦", listOf("C4", "G4"), listOf("E4", "A4"))
            )
            "吉他" -> listOf(
                InstrumentTuningPreset("guitar_standard", "标准调弦", listOf("D3", "A2", "E2"), listOf("G3", "B3", "E4")),
                InstrumentTuningPreset("guitar_eb", "降半音", listOf("Db3", "Ab2", "Eb2"), listOf("Gb3", "Bb3", "Eb4")),
                InstrumentTuningPreset("guitar_d", "降全音", listOf("C3", "G2", "D2"), listOf("F3", "A3", "D4")),
                InstrumentTuningPreset("guitar_dropc", "Drop C", listOf("C3", "G2", "C2"), listOf("F3", "A3", "D4")),
                InstrumentTuningPreset("guitar_dropd", "Drop D", listOf("D3", "A2", "D2"), listOf("G3", "B3", "E4")),
                InstrumentTuningPreset("guitar_openg", "Open G", listOf("D3", "G2", "D2"), listOf("G3", "B3", "D4")),
                InstrumentTuningPreset("guitar_opend", "Open D", listOf("D3", "A2", "D2"), listOf("F#3", "A3", "D4")),
                InstrumentTuningPreset("guitar_dadgad", "DADGAD", listOf("D3", "A2", "D2"), listOf("G3", "A3", "D4"))
            )
            "电贝司" -> listOf(
                InstrumentTuningPreset("ebass_standard", "标准调弦", listOf("G2", "D2", "A1", "E1"), emptyList()),
                InstrumentTuningPreset("ebass_dropd", "Drop D", listOf("G2", "D2", "A1", "D1"), emptyList()),
                InstrumentTuningPreset("ebass_eb", "降半音", listOf("Gb2", "Db2", "Ab1", "Eb1"), emptyList()),
                InstrumentTuningPreset("ebass_d", "降全音", listOf("F2", "C2", "G1", "D1"), emptyList())
            )
            else -> listOf(InstrumentTuningPreset(id = "default_standard", name = "标准调弦", topNotes = listOf("E4", "B3", "G3"), bottomNotes = listOf("D3", "A2", "E2")))
        }
    }
}
