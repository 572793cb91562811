/*
 * Turns stored BPM, time signature and accents into the beat interval, beats per bar and an accent
 * list sized to the bar for the scheduler.
 */
package com.dormerex.NewTuner.ui.metronome

/**
 * 将 UI/偏好里的 BPM 与拍号转为调度器输入的统一规格。
 * 分母为 8 时，拍间隔为 60000/BPM 的 1/3；每小节拍数 = 分子（至少为 1）。
 */
object MetronomeTempoStandard {

    private const val GROUP_DEN8 = 3

    /**
     * [beatMs]：相邻两拍起音间隔（毫秒）。
     */
    data class TempoSpec(
        val beatMs: Double,
        val beatsPerBar: Int,
        val accentsPerBeat: List<MetronomeViewModel.BeatAccent>,
    )

    fun build(
        bpmStored: Int,
        tsNum: Int,
        tsDen: Int,
        accents: List<MetronomeViewModel.BeatAccent>,
    ): TempoSpec {
        /**
         * BPM below 1 counts as 1, which avoids division by zero; 120 BPM gives 500 ms.
         */
        val bar = 60_000.0 / bpmStored.coerceAtLeast(1)
        val beatsPerBar = tsNum.coerceAtLeast(1)
        /**
         * Only denominator 8 shortens the interval: 120 BPM in 6/8 gives 500/3 ≈ 166.7 ms.
         */
        val beatMs = when (tsDen) {
            8 -> bar / GROUP_DEN8
            else -> bar
        }
        val normalized = normalizeAccents(accents, beatsPerBar)
        return TempoSpec(beatMs, beatsPerBar, normalized)
    }

    private fun normalizeAccents(
        accents: List<MetronomeViewModel.BeatAccent>,
        beatsPerBar: Int,
    ): List<MetronomeViewModel.BeatAccent> {
        if (beatsPerBar <= 0) return listOf(MetronomeViewModel.BeatAccent.WEAK)
        // Otherwise extra accents are dropped and missing ones are padded with WEAK, e.g. three
        // accents in 4/4 get one WEAK appended.
        if (accents.size == beatsPerBar) return accents
        val list = accents.toMutableList()
        if (list.isEmpty()) list.add(MetronomeViewModel.BeatAccent.WEAK)
        val head = list.take(beatsPerBar)
        val pad = beatsPerBar - head.size
        if (pad > 0) {
            val tail = List(pad) { MetronomeViewModel.BeatAccent.WEAK }
            return head + tail
        }
        return head
    }
}
