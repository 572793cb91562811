package com.dormerex.NewTuner.ui.components

/**
 * ArrayList and HashMap here are unsynchronized, so updates must come from a single thread.
 */
internal class ChartCache {
  // Note markers collected so far.
  val noteMarkers = ArrayList<NoteMarker>()
  // Incremental bucket state.
  val bucketMap = HashMap<Long, SamplePoint>() // bucket key → sample for that bucket
  /**
   * Null means no bucket has been merged yet.
   */
  var lastComputedBucket: Long? = null // last bucket key already merged into bucketMap
  var emaPrevVoicedPoint: SamplePoint? = null // last voiced point for EMA
  var lastMarkerBucket: Long? = null // bucket of last marker label
  var lastMarkerLabel: String? = null // cached label string
  var lastMarkerTimeMs: Long? = null // timestamp of last note-marker update
  var prevVoiced: Boolean = false // previous voiced state
}
