/*
 * Maps note names to pitch-class indices 0..11 over internalNotes and converts between name plus
 * octave, MIDI numbers and frequencies. Every name lookup goes through normalizeNoteName via
 * nameToIndex, so transposition, dial angles and midiFromName all accept flats and ♯/♭ symbols.
 * The dial angle functions share one scale: 30° per semitone from the ring's top note, plus 0.3°
 * per cent. The remaining helpers split a note for display and pick its font size and vertical
 * offset.
 */
package com.dormerex.NewTuner.utils

import com.dormerex.NewTuner.data.NoteOct
import com.dormerex.NewTuner.data.ParsedNote
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.roundToInt

object NoteUtils {

    /** 内部使用的 12 个音名 */
    internal val internalNotes = listOf("C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B")

    /** 内部 12 音名（C 起，升号写法） */
    fun getInternalNotes(): List<String> = internalNotes

    /** 规范化：统一升/降号写法并映射为内部音名，无法识别时返回原值 */
    fun normalizeNoteName(n: String): String {
        // Case is fixed after trimming, so "db", "DB" and "D♭" all become "Db" and map to "C#".
        // Enharmonics such as "E#" are not listed and come back unchanged (untrimmed).
        val t = n.trim().replace('♯', '#').replace('♭', 'b')
        if (t.isEmpty()) return n
        // 首字母大写，其余小写，保持 #/b 原样
        return when (t[0].uppercase() + t.substring(1).lowercase()) {
            "C" -> "C"
            "C#" -> "C#"
            "Db" -> "C#"
            "D" -> "D"
            "D#" -> "D#"
            "Eb" -> "D#"
            "E" -> "E"
            "F" -> "F"
            "F#" -> "F#"
            "Gb" -> "F#"
            "G" -> "G"
            "G#" -> "G#"
            "Ab" -> "G#"
            "A" -> "A"
            "A#" -> "A#"
            "Bb" -> "A#"
            "B" -> "B"
            else -> n
        }
    }

    /** 音名 -> 下标（0..11），找不到返回 -1 */
    fun nameToIndex(n: String): Int {
        val key = normalizeNoteName(n)
        return internalNotes.indexOf(key)
    }

    /** 下标（0..11）-> 音名 */
    fun indexToName(i: Int): String {
        // Kotlin % keeps the dividend's sign, so adding 12 wraps negatives: -1 gives 11, "B"; 13
        // gives 1, "C#".
        val idx = ((i % 12) + 12) % 12
        return internalNotes[idx]
    }

    /**
     * 移调：按 semis 个半音移动，八度随之进位/借位，
     * 返回「semis 个半音后的音名与八度」。
     */
    fun transposeNoteOctave(note: String, octave: Int, semis: Int): NoteOct {
        val idx = nameToIndex(note)
        if (idx < 0) return NoteOct(note, octave) // 未知音名时保守返回原值

        // Uses MIDI numbering, where C-1 is 0 and A4 is 69.
        val baseMidi = (octave + 1) * 12 + idx
        val newMidi = baseMidi + semis
        // floor rather than integer division, which rounds toward zero: B3 up 2 gives 59+2=61,
        // octave 5-1=4, C#4; MIDI -1 gives octave -2, not -1.
        val newOct = floor(newMidi / 12.0).toInt() - 1
        val newSlot = ((newMidi % 12) + 12) % 12
        return NoteOct(indexToName(newSlot), newOct)
    }

    //将音符拆分为基本音名和升降号
    fun parseNote(note: String): ParsedNote {
        // The order matters: sharps are tested before flats, and any lowercase 'b' counts as a
        // flat. Only the text before the first accidental is kept, and "#" is reported as "♯".
        return when {
            note.contains('♯') -> {
                val base = note.split(*charArrayOf('♯'))[0]
                ParsedNote(base, "♯")
            }
            note.contains('#') -> {
                val base = note.split(*charArrayOf('#'))[0]
                ParsedNote(base, "♯")
            }
            note.contains('♭') -> {
                val base = note.split(*charArrayOf('♭'))[0]
                ParsedNote(base, "♭")
            }
            note.contains('b') -> {
                val base = note.split(*charArrayOf('b'))[0]
                ParsedNote(base, "♭")
            }
            else -> {
                ParsedNote(note, "")
            }
        }
    }

    //获取音符显示字体大小
    fun getNoteFontSize(note: String): Int {
        // Works from the total character count, so "C#" gets 90 and "C#4" gets 80.
        return when {
            note.length >= 3 -> 80  // 调整带升降号音符的字体大小
            note.length == 2 -> 90
            else -> 110
        }
    }

    //获取音符垂直偏移量
    fun getNoteVerticalOffset(note: String, fontSize: Int): Double {
        // Only lowercase descender letters match; with fontSize 80 the shift is -16.0.
        return if (note.contains('g') || note.contains('j') || note.contains('p') ||
            note.contains('q') || note.contains('y')
        ) {
            -fontSize * 0.2  // 向上偏移，具体值可调整
        } else {
            0.0
        }
    }

    // 指针角度映射
    // 映射规则：每个半音 30°（12 个半音为一整圈），音分按 0.3°/音分叠加
    // 音名无法识别时只按音分计算
    fun angleForNote(
        snappedNoteName: String,
        cents: Float,
        noteRingTopName: String = ""
    ): Float {
        val topIdx = nameToIndex(noteRingTopName)
        val tgtIdx = nameToIndex(snappedNoteName)
        // Unknown names lose the semitone term entirely. With top "C", target "A" and +10 cents,
        // steps are 9, so 270 + 3 = 273°.
        return if (topIdx < 0 || tgtIdx < 0) {
            cents * 0.3f
        } else {
            val steps = ((tgtIdx - topIdx) + 12) % 12 // 0..11
            steps * 30f + cents * 0.3f
        }
    }

    /**
     * 从 MIDI 号得到指针角度。
     * 规则：每个半音 30°（12 个半音为一整圈），音分按 0.3°/音分叠加。
     * 以 noteRingTopName 为起始音名，无法识别时以下标 0 为起点。
     */
    fun angleFromMidi(
        midiNearest: Int,
        cents: Float,
        noteRingTopName: String = ""
    ): Float {
        // Unlike angleForNote, an unknown top note falls back to index 0 (C). For MIDI 69 with top
        // "C": 9 × 30 = 270°.
        val midiNote = (midiNearest % 12 + 12) % 12
        val startRootPc = nameToIndex(noteRingTopName).takeIf { it >= 0 }
        return ((midiNote - (startRootPc ?: 0) + 12) % 12) * 30f + cents * 0.3f
    }

    // ============================
    // midiFromName：解析音名与八度
    // 返回 MIDI 号（=(octave+1)*12 + idx），解析失败返回 null
    // ============================
    fun midiFromName(name: String): Int? {
        val t = name.trim()
        if (t.isEmpty()) return null

        // matchEntire requires the whole trimmed text to be letter, optional accidental, then
        // octave; "A4 " trimmed passes, "A4x" fails.
        val m = Regex("([A-Ga-g])([#b♯♭]?)(-?\\d+)").matchEntire(t) ?: return null

        val letter = m.groupValues[1]
        val acc    = m.groupValues[2]
        val oct    = m.groupValues[3].toInt()

        // 将升降号映射为内部写法
        val accKey = when (acc) {
            "#", "♯" -> "#"
            "b", "♭" -> "b"
            else -> ""
        }

        // 组合成统一用的键并归一，再查索引
        val key = normalizeNoteName(letter + accKey)
        // Names normalizeNoteName cannot map, such as "E#4", return null here.
        val idx = nameToIndex(key)
        if (idx < 0) return null

        // "A4" gives (4+1)*12+9 = 69, and "Bb-1" gives 10.
        return (oct + 1) * 12 + idx
    }

    // ============================
    // midiFromFreq：频率(Hz)→最近半音 MIDI
    // 用法：midiFromFreq(440.0) -> 69
    //      midiFromFreq(442.0, 440.0) -> 69
    // ============================
    fun midiFromFreq(freqHz: Double, a4Hz: Double = 440.0): Int {
        // NaN, infinite, zero and negative input all give 0.
        if (freqHz.isNaN() || freqHz.isInfinite() || freqHz <= 0.0) return 0
        // Semitones are 12·log2(f/a4) from A4. 466.16 Hz gives about 70.0, which rounds to 70; a
        // higher a4Hz shifts every result down.
        return (69.0 + 12.0 * ln(freqHz / a4Hz) / ln(2.0))
            .roundToInt()                                  // 四舍五入到最近半音
    }

    // ============================
    // freqFromMidi：MIDI 号→频率(Hz)，可选 A4 参考
    // 用法：freqFromMidi(69) -> 440.0； freqFromMidi(60) -> ~261.63
    // ============================
    fun freqFromMidi(midi: Int, a4Hz: Double = 440.0): Double {
        // Inverse of midiFromFreq before rounding: MIDI 60 is 440·2^(-9/12) ≈ 261.63 Hz.
        return a4Hz * 2.0.pow((midi - 69) / 12.0)
    }
}
