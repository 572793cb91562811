/*
 * Composes one playlist row for a lazy list index, working out its selection, dirty and applying
 * flags from the current ids. The per-row actions are remembered using the callback and the item
 * as keys. As a result, the same wrapper objects are reused across recompositions until either of
 * those changes.
 */
package com.dormerex.NewTuner.ui.metronome

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

class PlaylistItemContent(
    private val items: List<PlaylistItem>,
    private val selectedId: String?,
    private val selectedIsDirty: Boolean,
    private val applyingId: String?,
    private val locked: Boolean,
    private val onLockedClick: () -> Unit,
    private val onSelect: (String) -> Unit,
    private val onEditName: (PlaylistItem) -> Unit,
    private val onDelete: (PlaylistItem) -> Unit
) {
    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or this throws.
        val item = items[index]

        val selected = (item.id == selectedId)
        // The dirty flag is only shown on the selected row.
        val selectedDirty = selected && selectedIsDirty
        // The row number shown is 1-based.
        val indexNo = index + 1
        // Compared by id, so a null applyingId never matches an item.
        val isApplying = (applyingId == item.id)

        PlaylistRow(
            indexNo = indexNo,
            item = item,
            selected = selected,
            selectedDirty = selectedDirty,
            isApplyingThisItem = isApplying,
            locked = locked,
            onLockedClick = onLockedClick,
            onSelect = remember(onSelect, item) { PlaylistSelectAction(onSelect, item) },
            onEditName = remember(onEditName, item) { PlaylistEditNameAction(onEditName, item) },
            onDelete = remember(onDelete, item) { PlaylistDeleteAction(onDelete, item) }
        )
    }
}
