/*
 * Three possible outcomes of a refresh: success, offline, or failure.
 */
package com.dormerex.NewTuner.ui.settings

enum class RefreshResult { OK, OFFLINE, FAIL }
