package com.dormerex.NewTuner.ui.settings

import android.app.Application
import android.graphics.Canvas
import android.graphics.Paint
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.dormerex.NewTuner.data.appDataStore
import com.dormerex.NewTuner.data.auth.TokenStore
import com.dormerex.NewTuner.data.auth.clearStoresOnly
import androidx.datastore.preferences.core.edit
import java.util.Collections
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLegacyCanvas
import org.robolectric.shadows.ShadowLooper

/** Keeps the strings drawn one by one on a canvas: the captcha's characters, as a user reads them off the image. */
@Implements(Canvas::class)
class TextReadingCanvas : ShadowLegacyCanvas() {
    @Implementation
    override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
        drawn += text
        super.drawText(text, x, y, paint)
    }

    companion object { val drawn: MutableList<String> = Collections.synchronizedList(mutableListOf()) }
}

/** The settings shell's login page leads to the register page; registering there signs the user in. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TextReadingCanvas::class], qualifiers = "w400dp-h800dp-xhdpi")
class RegisterFromLoginTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val server = standIn
    private val app: Application = ApplicationProvider.getApplicationContext()

    /** The register page's fields in order: account, captcha, code, password, password again. */
    private fun field(index: Int) = rule.onAllNodes(hasSetTextAction())[index]

    @Test
    fun loginPageLeadsToRegisterAndRegisteringSignsIn() {
        // A new user: no account left signed in by other tests in this JVM.
        runBlocking { clearStoresOnly(app); app.appDataStore.edit { it.clear() } }
        rule.setContent { SettingsSplitShell(vm = SettingsViewModel(app), onNavigateBack = {}, prefsDataStore = app.appDataStore) }
        rule.onNodeWithText("登录 / 注册").performClick()
        TextReadingCanvas.drawn.clear()
        rule.onNodeWithText("返回").performScrollTo().performClick()
        rule.waitUntil(5_000) { rule.onAllNodesWithText("注册并登录").fetchSemanticsNodes().isNotEmpty() }

        val captcha = TextReadingCanvas.drawn.filter { it.length == 1 }.takeLast(4).joinToString("")
        field(0).performTextInput("cara@example.com")
        field(1).performTextInput(captcha)
        // The app sends one code per 30 s (SendGuard, wall clock); other tests in this JVM may just have sent one.
        Thread.sleep(31_000)
        rule.onNodeWithText("获取验证码").performClick()
        rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); server.lastCode("cara@example.com") != null }
        field(2).performTextInput(server.lastCode("cara@example.com")!!)
        field(3).performTextInput("Secret123")
        field(4).performTextInput("Secret123")
        rule.onNodeWithText("注册并登录").performScrollTo().assertIsEnabled().performClick()
        // The sign-up's replies resume on the main looper.
        rule.waitUntil(15_000) { ShadowLooper.idleMainLooper(); runBlocking { TokenStore(app).read() }?.refreshToken != null }
        // onRegistered opens the member page.
        rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); rule.onAllNodesWithText("退出登录").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    @Config(qualifiers = "w800dp-h400dp-xhdpi")
    fun signingInInTheSplitPaneOpensTheMemberPage() {
        runBlocking { clearStoresOnly(app); app.appDataStore.edit { it.clear() } }
        registerAccount("dora@example.com", "Secret123")
        rule.setContent { SettingsSplitShell(vm = SettingsViewModel(app), onNavigateBack = {}, prefsDataStore = app.appDataStore) }
        rule.onNodeWithText("登录 / 注册").performClick()
        field(0).performTextInput("dora@example.com")
        field(1).performTextInput("Secret123")
        rule.onNode(isToggleable()).performScrollTo().performClick()
        rule.onNode(hasText("登录") and hasClickAction()).performScrollTo().performClick()
        rule.waitUntil(15_000) { ShadowLooper.idleMainLooper(); rule.onAllNodesWithText("退出登录").fetchSemanticsNodes().isNotEmpty() }
    }
}
