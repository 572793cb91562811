package com.dormerex.NewTuner.ui.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.auth.ProfileStore
import com.dormerex.NewTuner.data.auth.TokenStore
import com.dormerex.NewTuner.data.getAppDataStore
import com.dormerex.NewTuner.domain.bootstrap.MemberPreShowBootstrap
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlin.LazyThreadSafetyMode
import kotlin.lazy

class MemberAvatarViewModel(app: Application) : AndroidViewModel(app) {

    private val _ui = MutableStateFlow(MemberAvatarUiState())
    val ui: StateFlow<MemberAvatarUiState> = _ui

    /** 保证 ensurePreBootstrapOnEnter 在本 ViewModel 内只触发一次 */
    @Volatile
    private var preBootstrapStarted: Boolean = false

    private val tokenStore: TokenStore by lazy(LazyThreadSafetyMode.NONE) {
        TokenStore(getApplication())
    }

    private val profileStore by lazy(LazyThreadSafetyMode.NONE) {
        ProfileStore.getInstance(getApplication())
    }

    init {
        val app = getApplication<Application>()
        // 先用本地缓存的成员头像、账号头像与本地头像路径填充界面
        viewModelScope.launch {
            val p = profileStore.readNow()
            val memberCached = p.member.avatarUrl
            // A failed DataStore read gives null prefs, so the account URL and local path stay
            // null and the cached fill still runs.
            val prefs = runCatching { app.getAppDataStore().data.first() }.getOrNull()
            val acctCached = prefs?.get(PrefKeys.ACCOUNT_AVATAR_URL)
            val path = prefs?.get(PrefKeys.AVATAR_LOCAL_PATH)
            val cachedUrl = memberCached ?: acctCached
            _ui.value = _ui.value.copy(
                loading = false,
                memberAvatarUrl = cachedUrl,
                avatarLocalPath = path,
            )
        }
        viewModelScope.launch {
            // The member view's URL takes precedence over the member's own URL.
            profileStore.watch(app).collect { p ->
                val url = p.memberView?.avatarUrl?.takeIf { it.isNotBlank() }
                    ?: p.member.avatarUrl.takeIf { it.isNotBlank() }
                // Blank URLs are skipped, so an empty emission never clears an avatar already on
                // screen.
                if (url.isNullOrBlank()) return@collect
                // 同值不重复写入
                if (_ui.value.memberAvatarUrl == url) return@collect
                _ui.value = _ui.value.copy(memberAvatarUrl = url)
            }
        }
    }

    /**
     * 首次进入时运行 [MemberPreShowBootstrap]，期间置 loading；
     * 结果中的错误信息写入 toastMsg，强制登出时同时置 navigateToRoot。
     */
    fun ensurePreBootstrapOnEnter() {
        if (preBootstrapStarted) return
        // The flag is set before launching, so a call made while the bootstrap is still running
        // returns at once. It is never reset, so even an Error result is not retried in this
        // ViewModel.
        preBootstrapStarted = true
        viewModelScope.launch {
            _ui.value = _ui.value.copy(loading = true)
            val r = MemberPreShowBootstrap.run(getApplication())
            // Every result clears loading. Only ForceLogout also sets navigateToRoot.
            when (r) {
                is MemberPreShowBootstrap.Result.Ok ->
                    _ui.value = _ui.value.copy(loading = false, toastMsg = r.firstError)
                is MemberPreShowBootstrap.Result.Error ->
                    _ui.value = _ui.value.copy(loading = false, toastMsg = r.message)
                is MemberPreShowBootstrap.Result.ForceLogout ->
                    _ui.value = _ui.value.copy(
                        loading = false,
                        toastMsg = r.reason,
                        navigateToRoot = true
                    )
            }
        }
    }

}
