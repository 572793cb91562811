/*
 * Supplies a fixed log message for disposal on configuration change.
 */
package com.dormerex.NewTuner.ui.tuner

private object OnDisposeConfigChangeLog : () -> String {
    override fun invoke() = "onDispose: config change -> keep refTone alive"
}
