package com.dormerex.NewTuner.ui.tuner

import com.dormerex.NewTuner.data.TunerUiState

/** 融合底层状态和监听状态 */
private fun combinedUiState(
    state: TunerUiState,
    listening: Boolean
) = state.copy(isListening = listening)
