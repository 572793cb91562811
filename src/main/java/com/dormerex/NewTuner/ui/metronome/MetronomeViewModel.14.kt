/*
 * Defines the metronome screen's view model and its nested state holders: private playback and
 * subdivision-dialog snapshots, a public playlist state, and a five-field bundle that carries
 * store state alongside the local pieces.
 */
package com.dormerex.NewTuner.ui.metronome

import android.app.Application
import androidx.lifecycle.AndroidViewModel

class MetronomeViewModel(application: Application) : AndroidViewModel(application) {

    /** 本地播放状态（在 UiMerge5 中与 storeState 合并） */
    private data class PlaybackMem(
        val isPlaying: Boolean = false,
        val isStopping: Boolean = false,
        val startRealtimeMs: Long = 0L,
        val elapsedMs: Long = 0L,
        val bar1Based: Int = 1,
        val beat1Based: Int = 1,
        val pendingCountText: String? = null,
        val baseCountTimeMs: Long = 0L,
        val baseCountBars: Int = 0
    )

    /**
     * Every field has a default, so a bare instance means nothing loaded, selected, being applied
     * or failed.
     */
    data class PlaylistUiState(
        val loading: Boolean = false,
        val items: List<PlaylistItem> = emptyList(),
        val selectedId: String? = null,
        val selectedConfig: PlaylistConfig? = null,
        val applyingId: String? = null,
        val error: String? = null
    )

    /**
     * Dialog visibility plus the subdivision draft, which starts at NONE.
     */
    private data class SubdivDialogMem(
        val visible: Boolean = false,
        val draft: BeatSubdivision = BeatSubdivision.NONE
    )

    /**
     * Keeps five state sources together as one value.
     */
    private data class UiMerge5(
        val storeState: MetronomeUiState,
        val tap: Int?,
        val subdivDlg: SubdivDialogMem,
        val autoDlg: AutoDialogMem,
        val localPlay: PlaybackMem
    )

}
