package com.dormerex.NewTuner.data

/**
 * Log tag, under the 23-character limit older Android versions enforce.
 */
private const val TAG = "PresetsRepo"
