/*
 * Checks whether a typed phone number is free on the cloud member service and writes the result
 * into Compose state that the caller owns. Input that does not parse to a phone contact sets
 * phoneOk to null and returns with no error and no network call. A taken number or any failure
 * sets phoneError and shows a toast. The finally block clears phoneChecking on every exit,
 * including the early return and cancellation.
 */
package com.dormerex.NewTuner.ui.settings

import android.content.Context
import android.widget.Toast
import kotlin.coroutines.cancellation.CancellationException

import androidx.compose.runtime.MutableState

import com.dormerex.NewTuner.data.remote.CloudBaseService
import com.dormerex.NewTuner.ui.utils.ContactId
import com.dormerex.NewTuner.ui.utils.parseContactId
import com.dormerex.NewTuner.ui.utils.toCloudbasePhoneNumber

internal suspend fun checkPhoneAvailability(
    trimmed: String,
    context: Context,
    phoneOk: MutableState<Boolean?>,
    phoneError: MutableState<String?>,
    phoneChecking: MutableState<Boolean>,
) {
    try {
        val e164 = (parseContactId(trimmed) as? ContactId.Phone)?.e164
        if (e164 == null) {
            phoneOk.value = null
            return
        }
        val p1 = toCloudbasePhoneNumber(e164)
        val resp = CloudBaseService.member.checkIfUserExist(p1)
        phoneOk.value = !resp.exist
        if (resp.exist) {
            phoneError.value = "该手机号已被占用"
            Toast.makeText(context, phoneError.value!!, Toast.LENGTH_SHORT).show()
        }
    } catch (e: CancellationException) {
        // Rethrown so the coroutine still cancels; otherwise the Throwable catch below would
        // swallow it and show a failure toast.
        throw e
    } catch (e: Throwable) {
        phoneOk.value = null
        phoneError.value = "手机号校验失败，请稍后重试"
        Toast.makeText(context, phoneError.value!!, Toast.LENGTH_SHORT).show()
    } finally {
        phoneChecking.value = false
    }
}
