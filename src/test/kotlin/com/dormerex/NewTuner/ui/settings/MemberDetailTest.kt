/*
 * Checks member-profile edits against the shared server: nickname, email rebind with a code, and
 * avatar upload. registerAndLogIn creates the account directly through CloudBaseService.member,
 * then logs in through LoginViewModel so the view models under test find a session. The view model
 * calls here are suspend functions that return null on success or a message on failure. Tests
 * therefore run them in runBlocking and compare the returned string. The server's users and
 * avatars are then read to confirm each change reached it.
 */
package com.dormerex.NewTuner.ui.settings

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.dormerex.NewTuner.core.DeviceId
import com.dormerex.NewTuner.data.auth.ProfileStore
import com.dormerex.NewTuner.data.remote.CloudBaseService
import com.dormerex.NewTuner.data.remote.SendCodeReq
import com.dormerex.NewTuner.data.remote.SignUpReq
import com.dormerex.NewTuner.data.remote.VerifyReq
import java.io.File
import java.util.Collections
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Member detail against the stand-in server (shared, see [standIn]), logged in through LoginViewModel. */
@RunWith(RobolectricTestRunner::class)
class MemberDetailTest {
    private val server = standIn
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Idles the main looper every 20 ms until the condition holds or 15 s pass, then fails with
     * "timed out" if it still does not.
     */
    private fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        assertTrue("timed out", done())
    }

    @OptIn(DelicateCoroutinesApi::class)
    private fun registerAndLogIn(email: String) {
        runBlocking {
            val api = CloudBaseService.member
            val dev = DeviceId.get(app)
            // The order is fixed: send yields verification_id, verify with the server's latest
            // code yields verification_token, and signUp needs that token together with the device
            // id.
            val sent = api.sendVerification(SendCodeReq(email = email), dev)
            val v = api.verify(VerifyReq(sent.verification_id, server.lastCode(email)!!), dev)
            api.signUp(SignUpReq(email = email, verification_token = v.verification_token, password = "secret123", device_uuid = dev), dev)
        }
        val events = Collections.synchronizedList(mutableListOf<LoginUiEvent>())
        val login = LoginViewModel(app)
        GlobalScope.launch(Dispatchers.IO) { login.events.collect { events += it } }
        login.signInByPassword(email, "secret123")
        waitFor { events.isNotEmpty() }
        // Stops the test here if the account could not sign in, before any profile call runs.
        assertEquals(LoginUiEvent.LoginSuccess, events.first())
    }

    @Test
    fun nicknameChangeShowsAfterReload() {
        registerAndLogIn("mia@example.com")
        // A null result means success; the spaces around "  Mia  " are trimmed before the name
        // reaches the server.
        assertNull(runBlocking { MemberDetailViewModel(app).updateNickname("  Mia  ") })
        assertEquals("Mia", server.users.first { it.email == "mia@example.com" }.nickname)

        // A second view model loads the profile again through refreshAfterEnter, which shows the
        // nickname is read back from the server side.
        val reloaded = MemberDetailViewModel(app)
        reloaded.refreshAfterEnter()
        waitFor { !reloaded.ui.value.loading }
        assertEquals("Mia", reloaded.ui.value.displayName)
        // A nickname of only spaces is refused with a message instead of being sent.
        assertEquals("昵称不能为空", runBlocking { reloaded.updateNickname("   ") })
    }

    @Test
    fun bindEmailWithCode() {
        registerAndLogIn("leo@example.com")
        val vm = MemberDetailViewModel(app)
        // Confirming before any code was requested returns a message, because no rebind is
        // pending.
        assertEquals("请先获取验证码", runBlocking { vm.confirmEmailRebind("123456") })
        // The account's own current address counts as taken.
        assertEquals("该邮箱已被占用", runBlocking { vm.startEmailRebind("leo@example.com") })
        assertNull(runBlocking { vm.startEmailRebind("leo.new@example.com") })
        // A wrong code is refused, and the pending rebind survives, so the real code is still
        // accepted afterwards.
        assertEquals("验证码错误，请重新输入", runBlocking { vm.confirmEmailRebind("000000") })
        assertNull(runBlocking { vm.confirmEmailRebind(server.lastCode("leo.new@example.com")!!) })
        assertEquals("leo.new@example.com", vm.ui.value.email)
        assertTrue(server.users.any { it.email == "leo.new@example.com" })
    }

    @Test
    fun avatarUploadReachesServerAndProfile() {
        registerAndLogIn("ava@example.com")
        val vm = MemberAvatarViewModel(app)
        // A zero-byte file is refused with a message, and the file is deleted as well.
        val empty = File(app.filesDir, "empty.webp").apply { writeBytes(ByteArray(0)) }
        assertEquals("头像文件为空，请重新选择", runBlocking { vm.uploadAvatarFromLocal(empty) })
        assertTrue(!empty.exists())
        assertNull(runBlocking { vm.uploadAvatarFromLocal(File(app.filesDir, "a.webp").apply { writeBytes(byteArrayOf(1, 2, 3)) }) })
        val u = server.users.first { it.email == "ava@example.com" }
        // The server stores the uploaded bytes unchanged under the user's uid.
        assertArrayEquals(byteArrayOf(1, 2, 3), server.avatars[u.uid])
        // On success the new avatar URL is written both to ProfileStore and to the view model's ui
        // state.
        assertEquals(u.avatarUrl, ProfileStore.getInstance(app).readNow().member.avatarUrl)
        assertEquals(u.avatarUrl, vm.ui.value.avatarRemoteUrl)
    }
}
