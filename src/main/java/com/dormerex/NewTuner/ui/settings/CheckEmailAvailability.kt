package com.dormerex.NewTuner.ui.settings

import android.content.Context
import android.widget.Toast

import kotlin.coroutines.cancellation.CancellationException

import androidx.compose.runtime.MutableState

import com.dormerex.NewTuner.data.remote.CloudBaseService

internal suspend fun checkEmailAvailability(
    trimmed: String,
    emailOk: MutableState<Boolean?>,
    emailError: MutableState<String?>,
    context: Context,
    emailChecking: MutableState<Boolean>,
) {
    // Every throwable lands in onFailure; cancellation is rethrown, otherwise emailOk becomes null,
    // meaning unknown rather than taken or free.
    runCatching {
        CloudBaseService.member.checkIfUserExist(trimmed)
    }.onSuccess { resp ->
        emailOk.value = !resp.exist
        if (resp.exist) {
            emailError.value = "该邮箱已注册"
        }
    }.onFailure {
        if (it is CancellationException) {
            emailChecking.value = false
            throw it
        }
        emailOk.value = null
        emailError.value = "邮箱校验失败，请稍后重试"
        Toast.makeText(context, emailError.value!!, Toast.LENGTH_SHORT).show()
    }
    // Reached after both outcomes; a cancelled check clears the flag before rethrowing.
    emailChecking.value = false
}
