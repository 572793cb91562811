/*
 * Maps internal note names to display names in a chosen notation. getDisplayNote gets a semitone
 * index from NoteUtils and picks that entry from the key's 12 names. parseNotationKey restores a
 * key from its stored enum name.
 */
package com.dormerex.NewTuner.services

import com.dormerex.NewTuner.utils.NoteUtils

/** 音名记谱法：每种写法给出 12 个半音（从 C 起）的显示名。 */
enum class NotationKey(val names: List<String>) {
    EN("C/C♯/D/E♭/E/F/F♯/G/A♭/A/B♭/B"),
    EN_SHARP("C/C♯/D/D♯/E/F/F♯/G/G♯/A/A♯/B"),
    EN_FLAT("C/D♭/D/E♭/E/F/G♭/G/A♭/A/B♭/B"),
    SOLF_SHARP("Do/Do♯/Re/Re♯/Mi/Fa/Fa♯/Sol/Sol♯/La/La♯/Si"),
    SOLF_FLAT("Do/Re♭/Re/Mi♭/Mi/Fa/Sol♭/Sol/La♭/La/Si♭/Si"),
    FR_SHARP("Ut/Ut♯/Re/Re♯/Mi/Fa/Fa♯/Sol/Sol♯/La/La♯/Si"),
    FR_FLAT("Ut/Re♭/Re/Mi♭/Mi/Fa/Sol♭/Sol/La♭/La/Si♭/Si"),
    MOVABLE_DO_RAISED("Do/Di/Re/Ri/Mi/Fa/Fi/Sol/Si/La/Li/Ti"),
    MOVABLE_DO_LOWERED("Do/Ra/Re/Me/Mi/Fa/Se/Sol/Le/La/Te/Ti"),
    NE_SHARP("C/Cis/D/Dis/E/F/Fis/G/Gis/A/Ais/H"),
    NE_FLAT("C/Des/D/Es/E/F/Ges/G/As/A/B/H"),
    NE_MIXED("C/C♯/D/E♭/E/F/F♯/G/A♭/A/B/H"),
    INDIAN("S/r/R/g/G/m/M/P/d/D/n/N");

    /**
     * Each pattern splits on '/' into 12 names, with index 0 as C; for example, index 1 in INDIAN
     * is "r".
     */
    constructor(pattern: String) : this(pattern.split('/'))
}

/** 由存储的名字（枚举名）得到记谱法；空或未知时回退为 [NotationKey.EN]。 */
fun parseNotationKey(raw: String?): NotationKey =
    NotationKey.entries.firstOrNull { it.name == raw?.trim() } ?: NotationKey.EN

/** 内部音名（如 "C#"、"Bb"）按记谱法显示；无法识别的音名原样返回。 */
fun getDisplayNote(internalNote: String, key: NotationKey): String {
    // A negative index means the name was not recognized; in EN_FLAT, index 3 gives "E♭".
    val idx = NoteUtils.nameToIndex(internalNote)
    return if (idx < 0) internalNote else key.names[idx]
}
