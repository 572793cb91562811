/*
 * Async Boolean function that returns its input value exactly unchanged.
 */
package com.dormerex.NewTuner.ui.settings

internal class BooleanPassThrough : suspend (Boolean) -> Boolean {
    override suspend fun invoke(value: Boolean): Boolean = value
}
