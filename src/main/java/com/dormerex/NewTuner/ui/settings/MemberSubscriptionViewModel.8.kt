/*
 * Loads the member profile into an observable UI state and sends the user back to login when no
 * tokens are stored or the server answers 401. fetchProfile runs on viewModelScope and copies the
 * current state for each change, so fields it does not touch are kept. logoutAndEmitVerified
 * clears stored auth data while keeping backup preferences, then checks the token store again and
 * queues a RequireReLogin event only if the clearing is confirmed.
 */
package com.dormerex.NewTuner.ui.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dormerex.NewTuner.data.appDataStore
import com.dormerex.NewTuner.data.auth.AuthCleanup
import com.dormerex.NewTuner.data.auth.BackupPref
import com.dormerex.NewTuner.logging.AppLog
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import retrofit2.HttpException

class MemberSubscriptionViewModel(
    application: Application
) : AndroidViewModel(application) {

    sealed interface MemberNavEvent {
        data class RequireReLogin(val reason: String) : MemberNavEvent
    }

    // =========================
    // State
    // =========================
    private val _ui = MutableStateFlow(MemberUiState())
    val ui: StateFlow<MemberUiState> = _ui.asStateFlow()

    /**
     * With a buffered channel, trySend returns at once; if the buffer is full, the event is
     * dropped rather than waiting.
     */
    private val navEvents: Channel<MemberNavEvent> = Channel(Channel.BUFFERED)

    // =========================
    // 会员等级
    // =========================
    fun fetchProfile() {
        viewModelScope.launch {
            // 防御：没登录就不要发请求（最后一个自动兜底）
            if (!TokenStore.hasBothTokens(getApplication())) {
                // Resets the loading fields before leaving, so no spinner is left running when the
                // login redirect happens.
                _ui.value = _ui.value.copy(loading = false, loadingMessage = null)
                emitRequireReLogin(reason = "no_token_before_profile")
                return@launch
            }

            // Clears the old error so that a retry does not show the previous failure while it
            // loads.
            _ui.value = _ui.value.copy(loading = true, errorMessage = null)

            try {
                val p = ApiClient.api.getProfile()

                // ✅ 将10000格式换成100.00
                val fixed = p.copy(
                    planPriceCents = Money.fenToYuanText(p.planPriceCents, hideZero = true, withUnit = false),
                )

                _ui.value = _ui.value.copy(
                    loading = false,
                    profile = fixed
                )
            } catch (e: Throwable) {
                // A 401 counts as an expired session, so no error message is set; only the
                // re-login path runs.
                if (e is HttpException && e.code() == 401) {
                    _ui.value = _ui.value.copy(loading = false, loadingMessage = null)
                    emitRequireReLogin(reason = "profile_401")
                    return@launch
                }

                val raw = e.cause?.toString() ?: (e.message ?: e.toString())
                // Every other failure shows the same fixed message and keeps the previous profile.
                _ui.value = _ui.value.copy(
                    loading = false,
                    errorMessage = "服务器出了点小问题，请稍后再试或联系阿明反馈"
                )
            }
        }
    }

    //退出登录
    private suspend fun logoutAndEmitVerified(reason: String) {
        val app = getApplication<Application>()

        // Only clear storage if tokens are still present
        if (!isTokenStoreCleared()) {
            // A cleanup failure is logged and ignored here; the check after this block decides
            // what happens next.
            try {
                AuthCleanup.clearAllWithBackup(
                    context = app,
                    dataStore = app.appDataStore,
                    toPreserve = BackupPref.entries.toSet()
                )

                AppLog.i("MemberSubscriptionVM", "ms_logout_cleanup_ok")
            } catch (t: Throwable) {
                AppLog.w("MemberSubscriptionVM", "ms_logout_cleanup_fail", throwable = t)
            }
        }

        // Checks again after cleanup because it may have thrown or only partly worked; navigation
        // happens only when no tokens remain.
        val cleared = isTokenStoreCleared()
        if (cleared) {
            // Replaces the whole state rather than copying it, which also drops the loaded
            // profile.
            _ui.value = MemberUiState(
                loading = false,
                errorMessage = null,
                creatingOrder = false
            )
            navEvents.trySend(MemberNavEvent.RequireReLogin(reason = reason))
        } else {
            AppLog.e("MemberSubscriptionVM", "ms_logout_verify_failed_skip_navigate")
            // Stays on this screen with an error asking for a restart instead of sending the user
            // to login while tokens remain.
            _ui.value = MemberUiState(
                loading = false,
                errorMessage = "登录信息清理失败，请重启应用后再试",
                creatingOrder = false
            )
        }
    }


}
