/*
 * Enumerates the two legal text tabs, privacy and agreement.
 */
package com.dormerex.NewTuner.ui.components

internal enum class LegalTab {
    PRIVACY,
    AGREEMENT
}
