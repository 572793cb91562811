/*
 * Packs five values into one UiMerge5. The arguments are passed by position, so their order must
 * match UiMerge5's constructor.
 */
package com.dormerex.NewTuner.ui.metronome

private fun mergeUiState(
    state: MetronomeViewModel.MetronomeUiState,
    count: Int,
    subdivMem: MetronomeViewModel.SubdivDialogMem,
    autoMem: MetronomeViewModel.AutoDialogMem,
    playbackMem: MetronomeViewModel.PlaybackMem,
): MetronomeViewModel.UiMerge5 =
    MetronomeViewModel.UiMerge5(state, count, subdivMem, autoMem, playbackMem)
