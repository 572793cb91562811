package com.dormerex.NewTuner.ui.settings

/**
 * File-private tag for log output from this file.
 */
private const val TAG = "LoginVM"
