package com.dormerex.NewTuner.ui.settings

// Returns true only when the flag is false and no string is present.
internal class ReadyStateCheck : suspend (Pair<Boolean, String?>) -> Boolean {
    override suspend fun invoke(value: Pair<Boolean, String?>): Boolean {
        // Returns false whenever the flag is true or any string is present.
        return !value.first && value.second == null
    }
}
