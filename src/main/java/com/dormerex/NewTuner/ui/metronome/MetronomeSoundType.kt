/*
 * Converts between sound types and stored preference labels; blank or unrecognised labels fall
 * back to ELECTRONIC.
 */
package com.dormerex.NewTuner.ui.metronome

enum class MetronomeSoundType {
    ELECTRONIC,
    MECHANICAL,
    VOICE;

    companion object {
        fun fromPref(raw: String?): MetronomeSoundType {
            val s = raw?.trim().orEmpty()
            if (s.isBlank()) return ELECTRONIC
            // Voice keywords are checked before mechanical ones, so a value matching both yields
            // VOICE.
            val lower = s.lowercase()
            // 人声：英文或中文关键字
            if (lower.contains("voice") || s.contains("人声") || s.contains("喊拍")) return VOICE
            // 机械：中文或常见英文拼写
            if (lower.contains("mechan") || lower.contains("mech") || lower.contains("mach") || s.contains("机械")) {
                return MECHANICAL
            }
            // 电子：中文或英文
            if (s.contains("电子") || lower.contains("electronic")) return ELECTRONIC
            return ELECTRONIC
        }

        /**
         * Each label contains a keyword that fromPref matches, so a saved value reads back as the
         * same type.
         */
        fun toPrefValue(type: MetronomeSoundType): String = when (type) {
            ELECTRONIC -> "电子"
            MECHANICAL -> "机械"
            VOICE -> "人声喊拍"
        }
    }
}
