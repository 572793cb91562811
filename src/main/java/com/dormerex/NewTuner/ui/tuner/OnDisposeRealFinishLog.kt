/*
 * Supplies a fixed log message for disposal on real finish.
 */
package com.dormerex.NewTuner.ui.tuner

private object OnDisposeRealFinishLog : () -> String {
    override fun invoke() = "onDispose: stopped refTone & native engine (real finish)"
}
