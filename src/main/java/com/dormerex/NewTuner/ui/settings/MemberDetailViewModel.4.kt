/*
 * Loads QQ binding status on the IO dispatcher, then records it in BindingMemCache and merges it
 * into the _ui state; a busy flag and a job handle keep refreshes to one at a time.
 */
package com.dormerex.NewTuner.ui.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MemberDetailViewModel(application: Application) : AndroidViewModel(application) {
    private val qqStatusBusy = AtomicBoolean(false)
    private var qqStatusJob: Job? = null

    // Only one status refresh runs at a time; later calls are dropped while one is in flight,
    // unless forced, which cancels the one in flight and starts a new one.
    fun refreshQqBindStatus(force: Boolean = false) {
        if (force) {
            qqStatusJob?.cancel()
            // The flag is set directly rather than by compareAndSet, since the cancelled job may
            // still hold it.
            qqStatusBusy.set(true)
        } else if (!qqStatusBusy.compareAndSet(false, true)) return
        qqStatusJob = viewModelScope.launch {
            // This coroutine's own Job, checked in finally against the most recently launched one.
            val job = coroutineContext[Job]
            try {
                _ui.value = _ui.value.copy(qqStatusLoading = true, qqMismatchMessage = null)
                val (bound, appId, mismatchMsg) = withContext(Dispatchers.IO) { loadQqBindStatus() }
                // State is read after the load, so changes made meanwhile are kept.
                val current = _ui.value
                BindingMemCache.updateQq(bound, appId)
                // A null bound or appId keeps the previous value.
                _ui.value = current.copy(
                    qqBound = bound ?: current.qqBound,
                    qqMismatchMessage = mismatchMsg,
                    qqStatusLoading = false,
                    qqAppId = appId ?: current.qqAppId
                )
            } finally {
                // A cancelled older job must not clear the flag that its forced replacement now
                // holds.
                if (qqStatusJob === job) qqStatusBusy.set(false)
            }
        }
    }
}
