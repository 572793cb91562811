package com.dormerex.NewTuner.ui.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dormerex.NewTuner.data.auth.ProfileStore
import com.dormerex.NewTuner.data.auth.TokenStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow

class MemberSubscriptionViewModel(application: Application) : AndroidViewModel(application) {

    private val _ui = MutableStateFlow(MemberUiState())

    private fun requestReLoginVerified(reason: String) {
        viewModelScope.launch {
            logoutAndEmitVerified(reason)
        }
    }

    fun clearReloginFlag(clearError: Boolean = true) {
        val current = _ui.value
        val hasRelogin = current.requireRelogin
        val hasError = current.error != null

        // Returns without touching state when there is neither a relogin flag nor an error to
        // clear.
        if (!hasRelogin && !(clearError && hasError)) return

        _ui.value = current.copy(
            requireRelogin = false,
            error = if (clearError) null else current.error
        )
    }

    internal fun pickNickname(snap: ProfileStore.Snapshot): String {
        val id = snap.identity
        val m = snap.member

        id.nickname?.takeIf { it.isNotBlank() }?.let { return it }
        m.nickname?.takeIf { it.isNotBlank() }?.let { return it }
        m.username?.takeIf { it.isNotBlank() }?.let { return it }
        id.preferredUsername?.takeIf { it.isNotBlank() }?.let { return it }

        return "-"
    }

    internal fun pickUserId(tokens: TokenStore.Tokens?, snap: ProfileStore.Snapshot): String {
        val id = snap.identity
        val m = snap.member

        // The user ID prefers readable names and falls back to uid and then sub.
        id.preferredUsername?.takeIf { it.isNotBlank() }?.let { return it }
        m.username?.takeIf { it.isNotBlank() }?.let { return it }
        tokens?.username?.takeIf { it.isNotBlank() }?.let { return it }
        id.uid?.takeIf { it.isNotBlank() }?.let { return it }
        id.sub?.takeIf { it.isNotBlank() }?.let { return it }

        return "-"
    }

    internal fun pickSub(snap: ProfileStore.Snapshot): String {
        val id = snap.identity
        id.sub?.takeIf { it.isNotBlank() }?.let { return it }
        id.uid?.takeIf { it.isNotBlank() }?.let { return it }
        return "-"
    }

    internal fun maskPhone(p: String?): String {
        val digits = p.orEmpty().filter(Char::isDigit)
        if (digits.isBlank()) return "-"

        // Strip a leading China country code from long numbers
        var d = digits
        // The country code is only stripped when more than 11 digits remain, so a bare 11-digit
        // number starting with 86 is kept whole. For example, "+86 138 0013 8000" gives
        // "8613800138000", then "13800138000", then "138****8000".
        if (d.startsWith("0086") && d.length > 11) d = d.substring(4)
        else if (d.startsWith("086") && d.length > 11) d = d.substring(3)
        else if (d.startsWith("86") && d.length > 11) d = d.substring(2)

        if (d.length >= 11) return d.substring(0, 3) + "****" + d.takeLast(4)
        if (d.length >= 7) return d.substring(0, 3) + "****" + d.takeLast(4)
        // With fewer than 7 digits, only the last four are kept, or all of them when there are
        // four or fewer.
        if (d.isNotEmpty()) return "****" + d.takeLast(4)

        return "-"
    }

    internal fun mapVip(level: Int?, endMs: Long?): Pair<String, String> {
        val now = System.currentTimeMillis()
        // Level 0 with an end time still in the future counts as a temporary VIP
        val isTempVip = level != null &&
                level == 0 &&
                endMs != null &&
                endMs > now

        val typeName = when {
            level == null -> "未知错误(-10)"
            isTempVip -> "临时VIP会员"
            level == 0 -> "普通会员"
            level == 1 || level == 2 -> "付费订阅"
            level == 9 -> "永久会员"
            else -> "未知错误(-11)"
        }

        // Only temporary and level 1/2 subscriptions show a date, so level 9 always shows "-".
        val expireLabel =
            if ((isTempVip || level == 1 || level == 2) && endMs != null) {
                val format = SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA)
                // The zone is fixed, so the date does not depend on the device's time zone.
                format.timeZone = TimeZone.getTimeZone("Asia/Shanghai")
                "订阅到期时间：" + format.format(Date(endMs))
            } else {
                "订阅到期时间：-"
            }

        return typeName to expireLabel
    }

    private fun formatPrice(price: Double?): String? {
        val v = price ?: return null
        if (v <= 0) return null
        // Whole prices drop the decimal, so 30.0 gives "￥30" and 29.9 gives "￥29.9".
        return if (v % 1.0 == 0.0) "￥" + v.toInt().toString()
        else "￥" + v.toString()
    }

    private fun msToDateCN(ms: Long): String {
        val format = SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA)
        format.timeZone = TimeZone.getTimeZone("Asia/Shanghai")
        return format.format(Date(ms))
    }

}
