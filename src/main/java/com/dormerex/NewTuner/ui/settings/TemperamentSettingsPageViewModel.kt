package com.dormerex.NewTuner.ui.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Saving for the temperament settings page: the option name picks the stored mode and preset
 * ([uiOptionToMode], [uiOptionToPreset]); the page reads the saved values back from app_data.
 */
class TemperamentSettingsPageViewModel(app: Application) : AndroidViewModel(app) {
    private val repo = TemperamentRepository(app)

    /** Saves [values] as temperament [name]. */
    fun save(name: String, values: List<String>): Job = viewModelScope.launch(Dispatchers.IO) {
        repo.save(uiOptionToMode(name), values, name, uiOptionToPreset(name))
    }

    /**
     * Validates the twelve [inputs] (a blank entry takes [reference]'s value), reports each bad
     * note through [onError], and saves when all are valid. Returns the saved values, or null.
     */
    fun apply(name: String, inputs: List<String>, reference: List<String>, onError: (Int) -> Unit): List<String>? {
        val (ok, normalized) = normalizeAndValidateAll(inputs, reference, uiOptionToMode(name) == "十二平均律", onError)
        if (!ok || normalized == null) return null
        save(name, normalized)
        return normalized
    }
}
