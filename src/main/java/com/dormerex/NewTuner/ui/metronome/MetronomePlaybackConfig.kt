/*
 * Carries every setting the player needs for one session. sanitized() returns a copy with tempo,
 * meter, accents, auto-tempo and count limits brought into range, and the background playback
 * sanitizes each config it receives before use.
 */
package com.dormerex.NewTuner.ui.metronome

data class MetronomePlaybackConfig(
    val bpm: Int,
    val timeSigNum: Int,
    val timeSigDen: Int,
    val accents: List<MetronomeViewModel.BeatAccent>,
    val subdivision: MetronomeViewModel.BeatSubdivision,
    val subdivisionEnabled: Boolean,
    val soundType: MetronomeSoundType,
    val voiceOffsets: VoicePlaybackOffsetsMs = VoicePlaybackOffsetsMs.USER,
    val autoMode: MetronomeViewModel.AutoMode,
    val autoStepBpmBars: Int,
    val autoStepBpmTime: Int,
    val autoEveryMs: Long,
    val autoEveryBars: Int,
    val countMode: MetronomeViewModel.CountMode,
    val countBars: Int,
    val countTimeMs: Long,
    val autoEnabled: Boolean,
) {
    /**
     * 统一清洗：bpm 钳制在 10..400；num(分子) 在 1..13；accents 数量与 num 一致
     * （不一致时重建为首拍强、其余弱）。
     *
     * 分母 den 需为 2/4/8，否则默认为 4。
     */
    fun sanitized(): MetronomePlaybackConfig {
        val clampedBpm = bpm.coerceIn(10, 400)

        val clampedNum = timeSigNum.coerceIn(1, 13)
        // Any other denominator, such as 3 or 16, becomes 4.
        val clampedDen = when (timeSigDen) {
            2, 4, 8 -> timeSigDen
            else -> 4
        }

        // An accent list of the wrong length is rebuilt entirely rather than trimmed or padded.
        // For example, four accents with num 3 become strong, weak, weak.
        val fixedAccents = if (accents.size == clampedNum) accents else buildList(clampedNum) {
            for (i in 0 until clampedNum) add(if (i == 0) MetronomeViewModel.BeatAccent.STRONG else MetronomeViewModel.BeatAccent.WEAK)
        }

        val safeCountBars = countBars.coerceAtLeast(0)
        val safeCountTimeMs = countTimeMs.coerceAtLeast(0L)
        val safeEveryMs = autoEveryMs.coerceAtLeast(0L)
        // Zero is allowed for these counts and intervals; only negatives are lifted to 0.
        val safeEveryBars = autoEveryBars.coerceAtLeast(0)

        // 调速步长：允许正负，但限制在 -100..100
        val safeStepBars = autoStepBpmBars.coerceIn(-100, 100)
        val safeStepTime = autoStepBpmTime.coerceIn(-100, 100)

        // Subdivision, sound type, auto and count modes and the enabled flags are copied
        // unchanged. Voice offsets go through their own sanitizer with a 200 ms minimum.
        return copy(
            bpm = clampedBpm,
            timeSigNum = clampedNum,
            timeSigDen = clampedDen,
            accents = fixedAccents,

            voiceOffsets = voiceOffsets.sanitized(minOffsetMs = 200),

            autoStepBpmBars = safeStepBars,
            autoStepBpmTime = safeStepTime,
            autoEveryMs = safeEveryMs,
            autoEveryBars = safeEveryBars,
            countBars = safeCountBars,
            countTimeMs = safeCountTimeMs,
        )
    }
}
