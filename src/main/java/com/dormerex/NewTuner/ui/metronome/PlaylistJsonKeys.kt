/*
 * Gathers the key strings for reading and writing playlist JSON: top-level keys for the document,
 * and upper-case keys for the fields inside its nested config object.
 */
package com.dormerex.NewTuner.ui.metronome

object PlaylistJsonKeys {
    /**
     * The writer always stores 1 under this key, and the reader never checks it.
     */
    const val VERSION = "version"
    const val CREATED_AT = "createdAt"
    const val NAME = "name"
    const val CONFIG = "config"

    const val METRONOME_BEAT_PATTERN = "METRONOME_BEAT_PATTERN"
    const val METRONOME_BPM = "METRONOME_BPM"
    const val METRONOME_TS_NUM = "METRONOME_TS_NUM"
    const val METRONOME_TS_DEN = "METRONOME_TS_DEN"
    const val METRONOME_AUTO_ENABLED = "METRONOME_AUTO_ENABLED"
    const val METRONOME_AUTO_MODE = "METRONOME_AUTO_MODE"
    const val METRONOME_AUTO_EVERY_MS = "METRONOME_AUTO_EVERY_MS"
    const val METRONOME_AUTO_EVERY_BARS = "METRONOME_AUTO_EVERY_BARS"
    const val METRONOME_AUTO_STEP_BPM_BARS = "METRONOME_AUTO_STEP_BPM_BARS"
    const val METRONOME_AUTO_STEP_BPM_TIME = "METRONOME_AUTO_STEP_BPM_TIME"
    const val METRONOME_BEAT_SUBDIV = "METRONOME_BEAT_SUBDIV"
}
