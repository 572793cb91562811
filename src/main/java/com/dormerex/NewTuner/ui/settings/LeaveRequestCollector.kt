/*
 * Decides whether a leave request may go ahead, answering through the request's completable
 * fields. Each request is acknowledged as seen first. It is then allowed at once when nothing is
 * unsaved. Otherwise the keyboard is dismissed, and the request is either refused once because of
 * the one-shot suppression flag or kept as the pending request while the apply dialog opens. A
 * newer request refuses any earlier pending one, so at most one waits at a time.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

internal class LeaveRequestCollector(
    private val scope: CoroutineScope,
    private val hasUnsavedState: State<Boolean>,
    private val focusManager: FocusManager,
    private val keyboard: SoftwareKeyboardController?,
    private val suppressAutoDialogsOnce: MutableState<Boolean>,
    private val pendingLeaveRequest: MutableState<TemperamentLeaveCoordinatorViewModel.Request?>,
    private val leaveReason: MutableState<LeaveReason?>,
    private val activeDialog: MutableState<DialogKind?>
) : FlowCollector<TemperamentLeaveCoordinatorViewModel.Request> {
    override suspend fun emit(req: TemperamentLeaveCoordinatorViewModel.Request) {
        // The acknowledgement comes before every branch, so the sender learns the request was
        // received whatever the outcome.
        runCatching { req.shownAck.complete(Unit) }
        if (!hasUnsavedState.value) {
            runCatching { req.result.complete(true) }; return
        }
        dismissKeyboardNow(focusManager, keyboard)
        if (suppressAutoDialogsOnce.value) {
            // The flag is cleared before refusing, so the suppression covers exactly one request.
            suppressAutoDialogsOnce.value = false
            runCatching { req.result.complete(false) }; return
        }
        // The replaced request is completed with false so that anything waiting on it still
        // receives an answer.
        pendingLeaveRequest.value?.let { old -> runCatching { old.result.complete(false) } }
        pendingLeaveRequest.value = req
        leaveReason.value = LeaveReason.ExternalNavigate
        // The request stays pending here until it is completed elsewhere.
        activeDialog.value = DialogKind.Apply
    }
}
