/*
 * Tracks WeChat and QQ authorizations that are in progress, using flags and timestamps kept in
 * AuthMemCache, so a second launch is refused while one is pending and a WeChat callback code is
 * consumed only once. A begin call sets the in-flight flag, and a success, cancel/error or end
 * call clears it. Begin must come first, because success and cancel return false when no flag is
 * set. In login mode the view model also checks whether a typed email or phone is registered. It
 * publishes progress through the ui state flow and one-off toasts through the buffered events
 * channel, and lastCheckKey discards replies for an identifier that is no longer current.
 */
package com.dormerex.NewTuner.ui.settings

import android.app.Application
import android.os.SystemClock
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dormerex.NewTuner.data.remote.CloudBaseService
import com.dormerex.NewTuner.ui.utils.ContactId
import com.dormerex.NewTuner.ui.utils.parseContactId
import com.dormerex.NewTuner.ui.utils.toCloudbasePhoneNumber
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

class LoginViewModel(
    app: Application,
) : AndroidViewModel(app) {

    // ---- private mutable state ----
    private val _ui = MutableStateFlow(LoginUiState())
    /**
     * Every update replaces the whole state through copy, so fields that a copy does not name keep
     * their previous values.
     */
    val ui: StateFlow<LoginUiState> = _ui

    private val _events = Channel<LoginUiEvent>(capacity = Channel.BUFFERED)
    /**
     * receiveAsFlow hands each event to a single collector; if the buffer is full, trySend in
     * toast fails and that toast is dropped.
     */
    val events: Flow<LoginUiEvent> = _events.receiveAsFlow()

    private var checkJob: Job? = null
    /**
     * Normalized key of the most recent check; each coroutine compares its own key to this after
     * the request to detect that a newer check has started.
     */
    private var lastCheckKey: String? = null
    var lastIdentifier: String? = null
    var lastEmail: String? = null
    var lastVerificationId: String? = null

    /** 开始微信授权；in-flight 超过 staleAfterMs（默认 60s）未回调视为可重试。 */
    fun tryBeginWechatAuth(staleAfterMs: Long = 60_000L): Boolean {
        val now = SystemClock.elapsedRealtime()
        val inFlight = AuthMemCache.wechatInFlight.get()
        val last = AuthMemCache.lastWechatLaunchAtMs
        if (inFlight) {
            // Example: a launch at 10_000 ms and a retry at 50_000 ms gives 40_000 < 60_000, so
            // the retry is refused; a retry at 75_000 ms gives 65_000, so it proceeds.
            if (now - last < staleAfterMs) return false
            // 认为上次悬挂，放行重试并重置 in-flight 标记
            AuthMemCache.wechatInFlight.set(false)
        }
        AuthMemCache.lastWechatLaunchAtMs = now
        // Forgetting the handled code on each fresh launch lets a later success carrying the same
        // code string be accepted again.
        AuthMemCache.lastWechatHandledCode = null
        AuthMemCache.wechatInFlight.set(true)
        return true
    }

    /** 微信授权成功，消费 code；若已处理过直接返回 false */
    fun consumeWechatAuthSuccess(code: String): Boolean {
        val value = code.trim()
        if (value.isEmpty()) return false
        // Success counts only while a launch is pending, so a callback arriving after cancel, end
        // or an earlier success returns false.
        if (!AuthMemCache.wechatInFlight.get()) return false
        if (AuthMemCache.lastWechatHandledCode == value) return false
        AuthMemCache.lastWechatHandledCode = value
        AuthMemCache.wechatInFlight.set(false)
        return true
    }

    /** 微信取消或报错，解除 in-flight */
    fun consumeWechatAuthCancelOrError(): Boolean {
        if (!AuthMemCache.wechatInFlight.get()) return false
        AuthMemCache.wechatInFlight.set(false)
        return true
    }

    fun isWechatAuthInFlight(): Boolean = AuthMemCache.wechatInFlight.get()

    /** 结束微信登录流程，清理 in-flight。 */
    fun endWechatAuth() {
        AuthMemCache.wechatInFlight.set(false)
    }

    /** 开始 QQ 授权；in-flight 超过 staleAfterMs（默认 60s）未回调视为可重试。 */
    fun tryBeginQqAuth(staleAfterMs: Long = 60_000L): Boolean {
        val now = SystemClock.elapsedRealtime()
        // Same staleness rule as WeChat, but QQ keeps no handled code to reset.
        if (AuthMemCache.qqInFlight.get()) {
            if (now - AuthMemCache.lastQqLaunchAtMs < staleAfterMs) return false
            // 认为上次悬挂，放行重试并重置 in-flight 标记
            AuthMemCache.qqInFlight.set(false)
        }
        AuthMemCache.lastQqLaunchAtMs = now
        AuthMemCache.qqInFlight.set(true)
        return true
    }

    fun isQqAuthInFlight(): Boolean = AuthMemCache.qqInFlight.get()

    fun endQqAuth() {
        AuthMemCache.qqInFlight.set(false)
    }

    fun clearSocialAuthInFlight() {
        AuthMemCache.wechatInFlight.set(false)
        AuthMemCache.qqInFlight.set(false)
        // QQ keeps no handled code, so only the WeChat code needs clearing here.
        AuthMemCache.lastWechatHandledCode = null
    }

    private fun toast(msg: String) {
        _events.trySend(LoginUiEvent.Toast(msg))
    }

    // ================================================================
    // Identifier check (login mode)
    // ================================================================

    fun resetIdentifierCheck() {
        _ui.value = _ui.value.copy(
            identifierChecking = false,
            identifierExists = null,
            error = null,
        )
    }

    fun checkIdentifierForLogin(text: String) {
        val trimmed = text.trim()
        // Blank input clears the check state without a toast or a request.
        if (trimmed.isEmpty()) {
            _ui.value = _ui.value.copy(identifierChecking = false, identifierExists = null, error = null)
            return
        }

        val contact = parseContactId(trimmed)
        if (contact == null) {
            toast("请输入正确的邮箱或手机号")
            _ui.value = _ui.value.copy(identifierChecking = false, identifierExists = null, error = null)
            return
        }

        val key = when (contact) {
            is ContactId.Email -> contact.value.lowercase()
            is ContactId.Phone -> toCloudbasePhoneNumber(contact.e164)
        }
        lastCheckKey = key

        checkJob?.cancel()
        checkJob = viewModelScope.launch {
            try {
                // identifierExists is reset before the request so the previous account's result
                // isn't shown while checking.
                _ui.value = _ui.value.copy(identifierChecking = true, identifierExists = null, error = null)
                val resp = CloudBaseService.member.checkIfUserExist(key)
                // If another identifier was checked during the request, this reply belongs to the
                // old key, so it is dropped and the newer check's state is left alone.
                if (lastCheckKey != key) return@launch
                _ui.value = _ui.value.copy(identifierChecking = false, identifierExists = resp.exist, error = null)
                if (!resp.exist) {
                    toast("该账号未注册，无法登录")
                }
            } catch (e: Throwable) {
                // A check cancelled by a newer call is rethrown as cancellation. Once the key has
                // changed, the key comparison keeps a stale failure from showing a toast.
                if (e is CancellationException) throw e
                if (lastCheckKey != key) return@launch
                toast("账号校验失败，请稍后重试")
                // A failure leaves existence unknown as null rather than reporting the account as
                // unregistered.
                _ui.value = _ui.value.copy(identifierChecking = false, identifierExists = null, error = null)
            }
        }
    }

}
