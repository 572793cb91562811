/*
 * Two choices for the tuner top style setting, TITLE and TICKER.
 */
package com.dormerex.NewTuner.data

enum class TunerTopStyle { TITLE, TICKER }
