package com.dormerex.NewTuner.ui.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlin.math.abs

/**
 * Pitch-class labels indexed 0 to 11 starting at C; the validator names each note in its error
 * messages by this index, so the order must match the 12-slot value lists.
 */
private val NOTE_NAMES = listOf("C", "C♯", "D", "D♯", "E", "F", "F♯", "G", "G♯", "A", "A♯", "B")

/**
 * Every field here is module-level Compose state backed by mutableStateOf, so observers see a
 * change only when a new value is assigned; lists are replaced, never mutated in place.
 */
private var snapshot: TemperamentSnapshot by mutableStateOf(TemperamentSnapshot("", List(12) { "" }, 0, emptyList()))
private var visible: Boolean by mutableStateOf(false)
private var temperamentName: String by mutableStateOf("")
private var inputText: String by mutableStateOf("")
private var editing: Boolean by mutableStateOf(false)
/**
 * Raw per-note text as typed; a blank entry means the default at that index applies.
 */
private var editableValues: List<String> by mutableStateOf(List(12) { "" })
private var effectiveDefaults: List<String> by mutableStateOf(List(12) { "" })
private var selectedName: String by mutableStateOf("")
private var storedValues: List<String> by mutableStateOf(List(12) { "0" })
private var pendingName: String by mutableStateOf("")
private var errorFlags: List<Boolean> by mutableStateOf(List(12) { false })
private var confirm: Boolean by mutableStateOf(false)
private var saving: Boolean by mutableStateOf(false)
private var selectedIndex: Int by mutableStateOf(0)
private var dialogKind: DialogKind by mutableStateOf(DialogKind.NONE)
private var leaving: Boolean by mutableStateOf(false)
private var leaveReason: LeaveReason by mutableStateOf(LeaveReason.BACK)
private var dirty: Boolean by mutableStateOf(false)
private var focused: Boolean by mutableStateOf(false)
private var statusText: String by mutableStateOf("")

// Blank entries fall back to the default at the same index, or "0" when that is blank too.
private fun currentEffectiveValues(
    values: List<String> = editableValues,
    defaults: List<String> = effectiveDefaults,
): List<String> = (0 until 12).map { index ->
    val text = values[index].trim()
    // Example: values[3] = "  " with defaults[3] = "" yields "0"; getOrNull also yields "0" when
    // defaults has fewer than 12 entries, but values must hold at least 12 or indexing throws.
    if (text.isNotEmpty()) text else (defaults.getOrNull(index).orEmpty().ifBlank { "0" })
}

/**
 * Example: all inputs blank and all defaults "0" gives false, while a default of "0.5" gives true.
 */
private fun editableTemperamentHasContent(): Boolean {
    val hasInput = editableValues.any { it.trim().isNotEmpty() }
    val hasPreviousAdjustments = effectiveDefaults.any { raw ->
        val number = raw.trim().toDoubleOrNull()
        // Unparseable defaults are ignored, and magnitudes up to 1e-9 count as zero.
        number != null && abs(number) > 1e-9
    }
    return hasInput || hasPreviousAdjustments
}

/**
 * When uiOptionToMode returns this mode string, normalizeAndValidateAll skips every check and
 * returns the defaults as given.
 */
private fun isEqualTemperament(): Boolean =
    uiOptionToMode(temperamentName) == "十二平均律"


private fun flashError(index: Int) {
    // Assigns a new list so the state change is observed. Flags are set here and cleared at the
    // start of each validation pass.
    errorFlags = errorFlags.toMutableList().apply { set(index, true) }
}

/**
 * Rules run in a fixed order so the first failing one picks the message; for example "1-2" passes
 * the dot and plus checks and fails the minus-position check. The final pattern still accepts an
 * empty string or a lone sign.
 */
private fun invalidSymbolMessage(raw: String): String? {
    if (raw.count { it == '.' } > 1) return "只允许输入一个小数点"
    if (raw.count { it == '+' } > 1) return "最多只能输入一个“+”符号"
    if (raw.count { it == '+' } == 1 && !raw.startsWith("+")) return "“+”符号只能位于最前方"
    val minusCount = raw.count { it == '-' }
    if (minusCount > 1) return "最多只能输入一个“-”符号"
    if (minusCount == 1 && !raw.startsWith("-")) return "“-”符号只能位于最前方"
    if (!raw.matches(Regex("""^[-+]?\d*\.?\d*$"""))) return "只允许输入数字、小数点及前置的 +/-"
    return null
}

/**
 * Examples: ".5" becomes "0.5", "+07" becomes "7", "-007" becomes "-7", and "0" stays "0" because
 * the pattern needs a digit after the zero.
 */
private fun formatForSave(text: String): String {
    var stripped = text.trim()
    if (stripped.startsWith(".")) stripped = "0$stripped"
    if (stripped.startsWith("+")) stripped = stripped.drop(1)
    if (!stripped.contains('.') && stripped.matches(Regex("""^-?0\d+$"""))) {
        return if (stripped.startsWith("-")) "-${stripped.drop(1).toInt()}" else stripped.toInt().toString()
    }
    return stripped
}

/**
 * Returns true with twelve formatted values, or false with null; every bad index is flagged, not
 * just the first.
 */
private fun normalizeAndValidateAll(values: List<String>, defaults: List<String>): Pair<Boolean, List<String>?> {
    // Clearing first removes highlights left from the previous pass before flashError sets new
    // ones.
    errorFlags = List(12) { false }
    if (isEqualTemperament()) return true to defaults
    val normalized = MutableList(12) { "0" }
    var firstError: String? = null
    NOTE_NAMES.forEachIndexed { index, noteName ->
        val rawValue = values[index].trim()
        // A blank input falls back to its default, and only typed text goes through the symbol
        // checks; defaults go straight to parsing and the range check.
        val value = rawValue.ifEmpty { defaults.getOrNull(index).orEmpty().ifBlank { "0" } }.trim()
        if (rawValue.isNotEmpty()) {
            // These fragments pass the pattern in invalidSymbolMessage, so they are caught here as
            // incomplete.
            if (value in listOf("-", ".", "-.", "+")) {
                flashError(index)
                if (firstError == null) firstError = "第 $noteName 个音的音分值不完整"
                return@forEachIndexed
            }
            invalidSymbolMessage(value)?.let { message ->
                flashError(index)
                if (firstError == null) firstError = "第 $noteName 个音：$message"
                return@forEachIndexed
            }
        }
        val numeric = value.toDoubleOrNull()
        if (numeric == null) {
            flashError(index)
            if (firstError == null) firstError = "第 $noteName 个音的值不是有效数字"
        } else if (numeric < -100.0 || numeric > 100.0) {
            flashError(index)
            if (firstError == null) firstError = "第 $noteName 个音的值超出范围 (-100 ~ 100)"
        } else {
            normalized[index] = formatForSave(value)
        }
    }
    // A single error discards all normalized values.
    return if (firstError != null) {
        false to null
    } else {
        true to normalized
    }
}

private fun currentTemperamentDisplayName(): String = temperamentName

internal fun dismissKeyboardNow(
    focusManager: FocusManager,
    keyboardController: SoftwareKeyboardController?,
) {
    // Focus is cleared first; with a null controller, only focus is cleared.
    focusManager.clearFocus()
    keyboardController?.hide()
}
