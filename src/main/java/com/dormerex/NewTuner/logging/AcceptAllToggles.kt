/*
 * A toggle provider that reports every tag and level as enabled.
 */
package com.dormerex.NewTuner.logging

private object AcceptAllToggles : AppLog.ToggleProvider {
    override fun enabled(tag: String, level: AppLog.Level): Boolean = true
}
