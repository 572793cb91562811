/*
 * Shares one nullable TemperamentDraft through a StateFlow that starts as null. Collectors of
 * draft see each new value from write and see null after clear.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.lifecycle.ViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 律制草稿的传递通道。
 */
class TemperamentDraftViewModel : ViewModel() {
    private val _draft = MutableStateFlow<TemperamentDraft?>(null)
    val draft: StateFlow<TemperamentDraft?> = _draft.asStateFlow()

    /** 写入新草稿；与当前值相同时不写入。 */
    fun write(draft: TemperamentDraft) {
        // Data-class equality compares all four fields, so an identical draft is not written
        // again.
        if (_draft.value != draft) _draft.value = draft
    }

    /** 清空草稿。 */
    fun clear() {
        _draft.value = null
    }
}
