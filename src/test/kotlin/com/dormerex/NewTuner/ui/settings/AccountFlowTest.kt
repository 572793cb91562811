/*
 * Drives account jobs end to end under Robolectric. Each test builds one of the app's view models
 * (register, login, forgot password, change password, device list, delete account) against the
 * shared server object. It then polls that model's ui state or event stream until the outcome
 * shows. waitFor is the single point of synchronisation: it idles the main looper, where the view
 * models resume. Verification codes are read back from the server with lastCode, so a send must
 * have completed before register or reset uses the code.
 */
package com.dormerex.NewTuner.ui.settings

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.dormerex.NewTuner.core.DeviceId
import com.dormerex.NewTuner.data.auth.TokenStore
import com.dormerex.NewTuner.data.getAppDataStore
import com.dormerex.NewTuner.data.remote.CloudBaseService
import com.dormerex.NewTuner.data.remote.SignInReq
import java.util.Collections
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Account jobs against the stand-in server, through the app's API client and view models. */
@RunWith(RobolectricTestRunner::class)
class AccountFlowTest {

    /**
     * The server object is shared by test classes in this JVM, which is why each test here uses an
     * email address of its own.
     */
    private val server = standIn

    private val app: Application = ApplicationProvider.getApplicationContext()

    /** Runs the main looper until [done] holds (view models work on viewModelScope). */
    private fun waitFor(done: () -> Boolean) {
        // The deadline is 15 s of wall-clock time. The loop checks done first, so a condition that
        // already holds costs no idling.
        val end = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        // Checks again after the loop, so a timeout fails with "timed out" rather than returning
        // while the condition is still false.
        assertTrue("timed out", done())
    }

    @OptIn(DelicateCoroutinesApi::class)
    private fun login(user: String, password: String): LoginUiEvent {
        val vm = LoginViewModel(app)
        // The list is synchronized because the collector writes to it on Dispatchers.IO while the
        // test thread reads it.
        val events = Collections.synchronizedList(mutableListOf<LoginUiEvent>())
        GlobalScope.launch(Dispatchers.IO) { vm.events.collect { events += it } }
        vm.signInByPassword(user, password)
        waitFor { events.isNotEmpty() }
        // Only the first event counts; anything emitted later is ignored.
        return events.first()
    }

    @Test
    fun registerThenLogIn() {
        val reg = RegisterViewModel(app)
        reg.sendCodeUnified("ann@example.com", true, null)
        // A non-null verificationId means the send went through, and only then does the server's
        // lastCode for this address hold the code just sent.
        waitFor { reg.ui.value.verificationId != null }
        reg.register("ann@example.com", server.lastCode("ann@example.com")!!, "secret123")
        waitFor { reg.ui.value.success }
        assertEquals(LoginUiEvent.LoginSuccess, login("ann@example.com", "secret123"))
        // A successful login must also leave a refresh token in TokenStore, not just emit
        // LoginSuccess.
        assertNotNull(runBlocking { TokenStore(app).read() }?.refreshToken)
    }

    @Test
    fun wrongPasswordShowsMessage() {
        registerAccount("bob@example.com", "secret123")
        assertEquals(LoginUiEvent.Toast("用户名或密码错误"), login("bob@example.com", "nope-nope"))
    }

    @Test
    fun resetPasswordThenLogInWithNewOne() {
        registerAccount("cat@example.com", "secret123")
        val vm = ForgotPasswordViewModel(app)
        vm.checkIdentifier("cat@example.com")
        waitFor { vm.ui.value.emailExists == true }
        vm.sendCodeUnified("cat@example.com", true, null)
        waitFor { vm.ui.value.verificationId != null }
        vm.submitResetUnified("cat@example.com", server.lastCode("cat@example.com")!!, "fresh4567")
        waitFor { vm.ui.value.success }
        assertEquals(LoginUiEvent.LoginSuccess, login("cat@example.com", "fresh4567"))
    }

    @Test
    fun changePasswordThenLogInWithNewOne() {
        registerAccount("dan@example.com", "secret123")
        // Logs in first so that ChangePasswordViewModel has a session to change the password for.
        assertEquals(LoginUiEvent.LoginSuccess, login("dan@example.com", "secret123"))
        val vm = ChangePasswordViewModel(app)
        vm.submitChange("wrong-old1", "newer9876")
        // Waits for loading to end rather than for success, because a rejected old password never
        // sets success.
        waitFor { !vm.ui.value.loading }
        assertEquals("原密码错误", vm.ui.value.error)
        vm.submitChange("secret123", "newer9876")
        waitFor { vm.ui.value.success }
        assertEquals(LoginUiEvent.LoginSuccess, login("dan@example.com", "newer9876"))
    }

    @Test
    fun revokeOtherDevice() {
        registerAccount("eve@example.com", "secret123")
        login("eve@example.com", "secret123")
        // A second sign-in goes straight through the API client with device id "other-phone", so
        // the account now has two devices: this one (DeviceId.get) and "other-phone".
        runBlocking { CloudBaseService.member.signIn(SignInReq("eve@example.com", null, "secret123"), "other-phone") }
        val vm = DeviceLoginViewModel(app)
        vm.refresh()
        waitFor { !vm.ui.value.loading }
        assertEquals(setOf(DeviceId.get(app), "other-phone"), vm.ui.value.devices.map { it.device_uuid }.toSet())
        var result: Boolean? = null
        // revokeDevice reports through a callback, so result stays null until that callback has
        // run.
        vm.revokeDevice("other-phone") { ok, _ -> result = ok }
        waitFor { result != null && !vm.ui.value.loading }
        assertEquals(true, result)
        // The device list can update after the callback has fired, so the test waits until one
        // device is left.
        waitFor { vm.ui.value.devices.size == 1 }
    }

    @Test
    fun deleteAccountThenLogInFails() {
        registerAccount("fay@example.com", "secret123")
        login("fay@example.com", "secret123")
        val vm = DeleteAccountViewModel(app)
        vm.deleteDirect("secret123", app.getAppDataStore())
        waitFor { vm.ui.value.success }
        // Deleting the account also clears the stored tokens, so read returns null.
        assertNull(runBlocking { TokenStore(app).read() })
        assertEquals(LoginUiEvent.Toast("用户名或密码错误"), login("fay@example.com", "secret123"))
    }

    @OptIn(DelicateCoroutinesApi::class)
    @Test
    fun wechatCodeOfUnboundAccountIsRefused() {
        val vm = LoginViewModel(app)
        val events = Collections.synchronizedList(mutableListOf<LoginUiEvent>())
        GlobalScope.launch(Dispatchers.IO) { vm.events.collect { events += it } }
        // No account is bound to this code on the server, so the sign-in ends in a toast instead
        // of LoginSuccess.
        vm.signInByWechat("wx-code")
        waitFor { events.isNotEmpty() }
        assertEquals(LoginUiEvent.Toast("该微信未绑定账号，请先登录账号绑定微信"), events.first())
    }
}
