/*
 * Start command: a stand-in for the Android host. It starts the stand-in server and points the app's
 * servers at it, installs the keystore stand-in, launches MainActivity under Robolectric, lets the
 * welcome flow run, accepts the consent gate as a user would and prints the text of the visible
 * screen (and saves a screenshot to target/start-screen.png where Robolectric's native graphics can
 * draw it).
 * Run: mvn -B test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.dormerex.standin

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.dormerex.NewTuner.MainActivity
import com.dormerex.NewTuner.R
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp-xhdpi")
class AppLauncher {
    @get:Rule val compose = createEmptyComposeRule()

    private fun hasText(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun launch() {
        val server = startHost()
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        shadowOf(ctx.packageManager).setApplicationIcon(ctx.packageName, ctx.getDrawable(R.drawable.ic_launcher))
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitUntil(30_000) { hasText("不同意") || hasText("节拍器") }
        if (hasText("不同意")) {
            finishLegalPageLoad(compose)
            compose.waitUntil(5_000) { hasText("同意并继续") }
            compose.onNodeWithText("同意并继续").performClick()
        }
        compose.waitUntil(30_000) { hasText("节拍器") }
        compose.waitForIdle()
        println("=== NewTuner: visible screen ===")
        Regex("""Text = '\[(.*?)]'""").findAll(compose.onRoot(useUnmergedTree = true).printToString(Int.MAX_VALUE))
            .forEach { println(it.groupValues[1]) }
        scenario.onActivity { activity ->
            runCatching {
                val root = activity.window.decorView
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                val png = File("target/start-screen.png")
                png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("screenshot: ${png.absolutePath}")
            }.onFailure { println("no screenshot: $it") }
        }
        server.close()
    }
}

/** What the Android host has and this machine lacks: the app's servers (the stand-in, pointed at) and a keystore. */
fun startHost(): StandInServer = StandInServer().also {
    System.setProperty("newtuner.api.base", it.baseUrl)
    AccountKeyStore.install()
}

/** The consent gate's WebView, found among the app's windows. */
fun legalWebView(): WebView? {
    val wmg = Class.forName("android.view.WindowManagerGlobal").getMethod("getInstance").invoke(null)
    val roots = wmg.javaClass.getDeclaredField("mViews").apply { isAccessible = true }.get(wmg) as List<*>
    fun find(v: View): WebView? = v as? WebView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
    return roots.firstNotNullOfOrNull { find(it as View) }
}

/** Robolectric's WebView loads nothing: once the gate hands it a page containing [expected], it is loaded again with page callbacks on. */
fun finishLegalPageLoad(compose: ComposeTestRule, expected: String = "") {
    compose.waitUntil(10_000) { legalWebView()?.let { shadowOf(it).lastLoadDataWithBaseURL?.data }?.contains(expected) == true }
    compose.runOnUiThread {
        val web = legalWebView()!!
        val page = shadowOf(web).lastLoadDataWithBaseURL
        shadowOf(web).performSuccessfulPageLoadClientCallbacks()
        web.loadDataWithBaseURL(page.baseUrl, page.data, page.mimeType, page.encoding, page.historyUrl)
    }
}
