/*
 * Exercises the member subscription page, order status checks and the VIP start-up bootstrap
 * against a local server that answers the app's cloud API. Each test signs up its own email
 * through logIn, which sends a code, reads that code back from the server, verifies it, signs up
 * and hands the response to the post-login pipeline, so stored login state exists before any view
 * model or bootstrap runs. Asynchronous results land on the main looper, which waitFor pumps until
 * a condition holds. vipLevel reads the stored VIP level straight from the app's DataStore, so
 * assertions see what was persisted.
 */
package com.dormerex.NewTuner.ui.settings

import android.app.Application
import android.os.Looper
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.dormerex.NewTuner.core.DeviceId
import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.auth.AuthAfterLogin
import com.dormerex.NewTuner.data.auth.VipRestoreGuard
import com.dormerex.NewTuner.data.getAppDataStore
import com.dormerex.NewTuner.data.remote.CloudBaseService
import com.dormerex.NewTuner.data.remote.SendCodeReq
import com.dormerex.NewTuner.data.remote.SignUpReq
import com.dormerex.NewTuner.data.remote.VerifyReq
import com.dormerex.NewTuner.domain.bootstrap.MemberPreShowBootstrap
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Subscription and VIP jobs against the stand-in server, which never marks an order paid. */
@RunWith(RobolectricTestRunner::class)
class SubscriptionTest {

    /**
     * Reading this lazy property starts the host, if it is not yet running, before any test calls
     * the API.
     */
    private val server = standIn

    @get:Rule val compose = createComposeRule()
    private val app: Application = ApplicationProvider.getApplicationContext()

    /** Signs up through the app's API client and runs the app's post-login pipeline. */
    private fun logIn(email: String) = runBlocking {
        val api = CloudBaseService.member
        val dev = DeviceId.get(app)
        val sent = api.sendVerification(SendCodeReq(email = email), dev)
        // The non-null assertion fails the test at once if the server recorded no code for this
        // email.
        val v = api.verify(VerifyReq(sent.verification_id, server.lastCode(email)!!), dev)
        // Unlike registerAccount, this passes the sign-up response to AuthAfterLogin.handle, so
        // the app's stored login state matches a real login.
        AuthAfterLogin.handle(app, api.signUp(SignUpReq(email = email, verification_token = v.verification_token, password = "secret123", device_uuid = dev), dev), email)
    }

    /** Results come back through the main looper, which Robolectric only runs when asked. */
    private fun waitFor(done: () -> Boolean) = compose.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); done() }

    /**
     * Returns null when the key was never written or has been removed, which the bootstrap test
     * relies on.
     */
    private fun vipLevel() = runBlocking { app.getAppDataStore().data.first()[PrefKeys.VIP_LEVEL] }

    @Test
    fun pricesThenOrderStaysUnpaid() {
        logIn("sub@example.com")
        val vm = MemberSubscriptionViewModel(app)
        compose.setContent { MemberSubscriptionPage(paneWidth = 400.dp, onLogin = {}, viewModel = vm) }
        // Waits on the view model's flag rather than on text, so the price checks below run only
        // after pricing has loaded.
        compose.waitUntil(15_000) { vm.subUi.value.pricingReady }
        compose.onNodeWithText("年度订阅  ￥30").assertExists()
        compose.onNodeWithText("永久会员  ￥68").assertExists()
        // No WeChat app here: the page checks the order at once and the server answers "pending".
        compose.onNodeWithText("微信支付").performClick()
        // A substring match is used because the node's text holds more than this phrase;
        // fetchSemanticsNodes returns an empty list instead of failing while the message is still
        // absent.
        waitFor { compose.onAllNodesWithText("订单仍在处理中", substring = true).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("重新查询订单状态").assertExists()
        // A missing level counts as 0, so both an unset and a zero level pass.
        assertFalse((vipLevel() ?: 0) > 0)
        assertFalse(runBlocking { VipRestoreGuard.maybeRestoreByVip(app, app.getAppDataStore()) })
    }

    @Test
    fun unknownOrderAndBlankOrderAreErrors() {
        logIn("order@example.com")
        val vm = MemberSubscriptionViewModel(app)
        var blank: MemberSubscriptionViewModel.PayOrderStatusResult? = null
        // No waitFor follows, so a blank order id must be answered through the callback before
        // checkPayOrderStatus returns.
        vm.checkPayOrderStatus(" ") { blank = it }
        assertEquals(PayOrderScene.ERROR, blank?.scene)
        var unknown: MemberSubscriptionViewModel.PayOrderStatusResult? = null
        // An id the server does not know goes out as a request, so its result arrives later
        // through the main looper.
        vm.checkPayOrderStatus("NT-none") { unknown = it }
        waitFor { unknown != null }
        assertEquals(PayOrderScene.ERROR, unknown?.scene)
        assertTrue(unknown!!.message!!.startsWith("暂未查询到该订单记录"))
    }

    @Test
    fun expiredVipIsClearedAtBootstrap() = runBlocking {
        logIn("old@example.com")
        // Level 0 with an expiry 86_400_000 ms (one day) in the past models a membership that has
        // run out.
        app.getAppDataStore().edit {
            it[PrefKeys.VIP_LEVEL] = 0
            it[PrefKeys.VIP_EXPIRES_AT_MS] = System.currentTimeMillis() - 86_400_000L
        }
        assertTrue(MemberPreShowBootstrap.run(app) is MemberPreShowBootstrap.Result.Ok)
        // The bootstrap must remove both keys, not just leave the level at 0.
        assertNull(vipLevel())
        assertNull(app.getAppDataStore().data.first()[PrefKeys.VIP_EXPIRES_AT_MS])
    }
}
