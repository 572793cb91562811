/*
 * Async Boolean function returning the inverse of its input value.
 */
package com.dormerex.NewTuner.ui.settings

internal class BooleanNegation : suspend (Boolean) -> Boolean {
    override suspend fun invoke(value: Boolean): Boolean = !value
}
