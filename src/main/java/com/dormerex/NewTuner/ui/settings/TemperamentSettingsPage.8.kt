/*
 * Builds the unsaved-changes dialog controls for the temperament settings page, with all page
 * state kept in TemperamentSettingsPageViewModel and read through property delegates. Local
 * helpers wrap the state writes. Each button reads the current LeaveReason when clicked to decide
 * how to continue: a system back raises leaveFlag, an external navigation settles the
 * coordinator's pending request, and ApplyOnly only closes the dialog. Discarding restores the
 * saved values through refreshFromSaved, while saving continues only when tryApply reports
 * success.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.SoftwareKeyboardController
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel

@Composable
fun TemperamentSettingsPage(
    modifier: Modifier = Modifier,
    leaveCoordinatorViewModel: TemperamentLeaveCoordinatorViewModel = viewModel(),
    pageViewModel: TemperamentSettingsPageViewModel = viewModel(),
    onExternalLeaveStateChange: (requiresConfirmation: Boolean, actionLabel: String, onConfirm: () -> Unit) -> Unit = { _, _, _ -> },
    onSettingsMessageChange: (SettingsMessage?) -> Unit = {},
) {
    // Captured during composition and passed on to refreshFromSaved and tryApply, because those
    // calls run inside click handlers where composition locals cannot be read.
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current

    // Each delegated var reads and writes the view model's state holder directly, so these values
    // outlive this composition and each read returns the latest value.
    var leaveReason by pageViewModel.leaveReason
    var dialogKind by pageViewModel.dialogKind
    var customValues by pageViewModel.customValues
    var selected by pageViewModel.selectedPresetIndex
    var pendingLeaveRequest by pageViewModel.pendingLeaveRequest
    var pendingTemperament by pageViewModel.pendingTemperament
    var leaveFlag by pageViewModel.leaveFlag

    var draftName by pageViewModel.leaveDraftName
    var draftBase by pageViewModel.leaveDraftBase
    var draftTuning by pageViewModel.leaveDraftTuning

    fun setDialogKind(kind: DialogKind?) {
        dialogKind = kind
    }

    // Declared as a function so each click reads the reason held at that moment, not a value
    // captured when the lambda was created.
    fun currentLeaveReason(): LeaveReason = leaveReason

    fun setLeaveFlag(value: Boolean) {
        leaveFlag = value
    }

    // The pending request is cleared whether or not the leave is approved. The coordinator is told
    // to let the leave proceed only when approved is true.
    fun completePendingLeave(approved: Boolean) {
        if (approved) leaveCoordinatorViewModel.allowPendingLeave()
        pendingLeaveRequest = null
    }

    fun refreshFromSaved(
        manager: FocusManager,
        controller: SoftwareKeyboardController?,
    ) {
        // This call resolves to the other refreshFromSaved overload. It forwards the current
        // drafts, selection, custom values and pending temperament as named arguments.
        refreshFromSaved(
            draftName = draftName,
            draftBase = draftBase,
            draftTuning = draftTuning,
            selectedIndex = selected,
            customValues = customValues,
            pendingTemperament = pendingTemperament,
            focusManager = manager,
            keyboardController = controller
        )
    }

    // Dialog buttons: cancel, discard the edits, or save them; after discarding or saving,
    // a pending system back or external navigation is allowed to continue.
    val buttonRow = @Composable {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            TextButton(
                onClick = {
                    setDialogKind(null)
                    if (currentLeaveReason() == LeaveReason.ExternalNavigate) {
                        // For an external navigation, cancelling rejects the pending request so it
                        // does not stay open. For a system back, cancelling only closes the
                        // dialog.
                        completePendingLeave(false)
                    }
                }
            ) {
                androidx.compose.material3.Text("取消")
            }
            TextButton(
                onClick = {
                    refreshFromSaved(focusManager, keyboardController)
                    setDialogKind(null)

                    when (currentLeaveReason()) {
                        // A system back is continued by setting leaveFlag, not through the
                        // coordinator.
                        LeaveReason.SystemBack -> setLeaveFlag(true)

                        LeaveReason.ExternalNavigate -> completePendingLeave(true)

                        // ApplyOnly has no navigation to continue, so closing the dialog is all
                        // that happens.
                        LeaveReason.ApplyOnly -> Unit
                    }
                }
            ) {
                Text(
                    text = when (currentLeaveReason()) {
                        // The label is the same for every LeaveReason. The exhaustive when still
                        // fails to compile if a new reason is added.
                        LeaveReason.SystemBack, LeaveReason.ExternalNavigate, LeaveReason.ApplyOnly -> "不保存"
                    }
                )
            }
            TextButton(
                onClick = {
                    if (tryApply(
                            draftName = draftName,
                            draftBase = draftBase,
                            draftTuning = draftTuning,
                            focusManager = focusManager,
                            keyboardController = keyboardController
                        )
                    ) {
                        // The dialog closes and navigation continues only when tryApply returns
                        // true. If it returns false, the dialog stays open with the drafts
                        // unchanged.
                        setDialogKind(null)
                        when (currentLeaveReason()) {
                            LeaveReason.SystemBack -> setLeaveFlag(true)

                            LeaveReason.ExternalNavigate -> completePendingLeave(true)

                            LeaveReason.ApplyOnly -> Unit
                        }
                    }
                }
            ) {
                Text(
                    text = when (currentLeaveReason()) {
                        LeaveReason.SystemBack, LeaveReason.ExternalNavigate, LeaveReason.ApplyOnly -> "保存"
                    }
                )
            }
        }
    }

}
