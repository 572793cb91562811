/*
 * Lists the selectable sounds: four basic waveforms plus instrument timbres.
 */
package com.dormerex.NewTuner.audio

enum class WaveformType {
    SINE,
    SQUARE,
    SAW,
    TRIANGLE,

    // 乐器
    PIANO,
    GUITAR,
    BASS,
    STRING,
    UKULELE,
    ERHU,
    PIPA,
    RUAN,
    ZHENG,
    GUQIN,
}
