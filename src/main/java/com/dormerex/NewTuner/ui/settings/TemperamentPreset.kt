/*
 * Lists the preset temperaments. Each one is a stored id plus twelve cent offsets kept as strings,
 * indexed C through B. The repository saves the id, and fromIdOrDefault turns a saved id back into
 * an entry.
 */
package com.dormerex.NewTuner.ui.settings

/**
 * 预置律制：[id] 为存储用的名字，[cents] 为 C..B 十二个音相对十二平均律的音分偏移。
 */
enum class TemperamentPreset(val id: String, val cents: List<String>) {
    /**
     * All twelve offsets are "0", so Custom starts from equal temperament. It is also the fallback
     * for any id that matches no entry.
     */
    Custom("custom", List(12) { "0" }),
    /**
     * In every preset the first entry, C, is "0", so no preset moves C itself.
     */
    Fifths("fifths", listOf("0", "13.7", "3.9", "-5.9", "7.8", "-2.0", "11.7", "2.0", "15.6", "5.9", "-3.9", "9.8")),
    Meantone("meantone", listOf("0", "-11.4", "-3.3", "4.9", "-6.5", "1.6", "-9.8", "-1.6", "-13.0", "-4.9", "3.3", "-8.1")),
    QuarterCommaMeantone("quarter_comma_meantone", listOf("0", "-24.0", "-6.8", "10.3", "-13.7", "3.4", "-20.5", "-3.4", "-27.4", "-10.3", "6.8", "-17.1")),
    Just("just", listOf("0", "11.7", "3.9", "15.6", "-13.7", "-2.0", "-9.8", "2.0", "13.7", "-15.6", "-3.9", "-11.7")),
    WerckmeisterIII("werckmeister_iii", listOf("0", "-9.8", "-7.8", "-5.9", "-9.8", "-2.0", "-11.7", "-3.9", "-7.8", "-11.7", "-3.9", "-7.8")),
    KirnbergerIII("kirnberger_iii", listOf("0", "-9.8", "-6.8", "-5.9", "-13.7", "-2.0", "-9.8", "-3.4", "-7.8", "-10.3", "-3.9", "-11.7")),
    Valotti("valotti", listOf("0", "-5.9", "-3.9", "-2.0", "-7.8", "2.0", "-7.8", "-2.0", "-3.9", "-5.9", "0", "-9.8")),
    YoungII("young_ii", listOf("0", "-9.8", "-3.9", "-5.9", "-7.8", "-2.0", "-11.7", "-2.0", "-7.8", "-5.9", "-3.9", "-9.8")),
    BachKellner("bach_kellner", listOf("0", "-9.8", "-6.5", "-5.9", "-11.1", "-2.0", "-11.7", "-3.3", "-7.8", "-8.5", "-3.9", "-9.3"));

    /**
     * A null id matches no entry, because every id is non-null, so null also ends at Custom.
     */
    companion object {
        /** 未知或空 id 回退为 [Custom]。 */
        fun fromIdOrDefault(id: String?): TemperamentPreset = entries.firstOrNull { it.id == id } ?: Custom
    }
}
