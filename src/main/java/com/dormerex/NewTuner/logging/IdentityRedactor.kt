/*
 * A redactor that returns the message and extras unchanged.
 */
package com.dormerex.NewTuner.logging

private object IdentityRedactor : AppLog.Redactor {
    override fun redact(message: String, extras: Map<String, Any?>): Pair<String, Map<String, Any?>> {
        return message to extras
    }
}
