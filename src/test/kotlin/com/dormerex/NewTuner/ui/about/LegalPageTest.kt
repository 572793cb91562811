/*
 * Checks that LegalPage shows the agreement and privacy HTML files stored under filesDir/legal
 * when no server answers. It finds the WebView in the activity's view tree and reads what was last
 * passed to loadDataWithBaseURL through its Robolectric shadow.
 */
package com.dormerex.NewTuner.ui.about

import android.app.Application
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.dormerex.NewTuner.ui.settings.SettingsViewModel
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LegalPageTest {
    @get:Rule val rule = createAndroidComposeRule<ComponentActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()

    /**
     * Depth-first search: a WebView returns itself, a ViewGroup is searched child by child with
     * the first match winning, and any other view gives null.
     */
    private fun webView(v: View): WebView? =
        v as? WebView ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { webView(g.getChildAt(it)) } }

    private fun shownHtml(): String? =
        webView(rule.activity.window.decorView)?.let { shadowOf(it).lastLoadDataWithBaseURL?.data }

    @Test
    fun legalPageShowsLocalAgreementWithoutServer() {
        // Stored as the welcome gate stores them; the legal server of this build is unreachable.
        val dir = File(app.filesDir, "legal").apply { mkdirs() }
        // Only the body text is checked later, so minimal markup is enough.
        File(dir, "agreement_v3.html").writeText("<html><head></head><body>本地用户协议正文</body></html>")
        File(dir, "privacy_v3.html").writeText("<html><body>本地隐私政策正文</body></html>")
        rule.setContent { LegalPage(SettingsViewModel(app)) }
        // Polls because the file is loaded into the WebView after composition, not during
        // setContent.
        rule.waitUntil(5000) { shownHtml()?.contains("本地用户协议正文") == true }
        rule.onNodeWithText("隐私政策").performClick()
        // Passes once the latest load holds the privacy text, which shows the tab switched the
        // document shown.
        rule.waitUntil(5000) { shownHtml()?.contains("本地隐私政策正文") == true }
    }
}
