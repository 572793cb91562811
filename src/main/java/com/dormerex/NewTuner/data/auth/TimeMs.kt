package com.dormerex.NewTuner.data.auth

import com.dormerex.NewTuner.utils.TimeCompat

/** Time conversions for server timestamps. */
internal object TimeMs {
    /** UTC ISO-8601 such as "2030-01-01T00:00:00Z" to epoch ms; null when unparseable. */
    fun parseUtcIsoToEpochMs(iso: String): Long? = TimeCompat.isoToEpochMillis(iso)
}
