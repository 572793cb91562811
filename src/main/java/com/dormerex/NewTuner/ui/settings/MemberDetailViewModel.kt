package com.dormerex.NewTuner.ui.settings

/**
 * Short log tag, within the 23-character limit older Android versions enforce.
 */
private const val TAG = "MemberDetailVM"
