/*
 * Shows a consent dialog that cannot be dismissed by back press or outside tap, with two tabs that
 * render versioned legal HTML files from app storage in a WebView. A LaunchedEffect keyed on tab
 * and legalVersion reads the matching file on the IO dispatcher and stores its raw text plus
 * whether it really existed. Recomposition then drives AndroidView's update, where updateWebView
 * themes the HTML and loads it only if its hash differs from the view's tag. The accept button
 * turns on only after that file check succeeds and the WebView's onPageFinished fires for the
 * current content. Links with certain schemes are handed to external apps.
 */
package com.dormerex.NewTuner.ui.components

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.ContextThemeWrapper
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.DialogProperties
import com.dormerex.NewTuner.R
import com.dormerex.NewTuner.ui.about.applyAppThemeToLegalHtml
import com.dormerex.NewTuner.ui.theme.accentColor
import com.dormerex.NewTuner.ui.theme.buttonInactiveBg
import com.dormerex.NewTuner.ui.theme.buttonInactiveFg
import com.dormerex.NewTuner.ui.theme.cardBg
import com.dormerex.NewTuner.ui.theme.textPrimary
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val LEGAL_DIR_NAME = "legal"
private const val LEGAL_PRIVACY_FILE_NAME = "privacy.html"
private const val LEGAL_AGREEMENT_FILE_NAME = "agreement.html"

/**
 * Each legal version has its own file; version 3 gives "privacy_v3.html", so raising legalVersion
 * switches to a different file.
 */
private fun privacyFileName(ver: Int) = "privacy_v$ver.html"

private fun agreementFileName(ver: Int) = "agreement_v$ver.html"

/**
 * onAccept is only reachable once the current tab's document has loaded; onDismiss is wired to the
 * decline button, which is always enabled.
 */
@Composable
fun ConsentDialog(
    legalVersion: Int,
    onDismiss: () -> Unit,
    onAccept: () -> Unit,
) {
    val ctx = LocalContext.current

    // dark mode
    val dark = MaterialTheme.colorScheme.background.luminance() < 0.5f

    // Remember the active tab, saved on rotation
    val tabOrdinal = rememberSaveable { mutableStateOf(LegalTab.AGREEMENT.ordinal) }
    // The tab is saved as an Int ordinal so rememberSaveable can keep it across rotation;
    // values()[ordinal] maps it back and relies on the saved ordinal being valid for the enum.
    val tab = LegalTab.values()[tabOrdinal.value]
    // True only when the real file for the current tab and version was read; it stays false
    // whenever fallback HTML is shown.
    val htmlReady = remember { mutableStateOf(false) }

    // Enable Accept only after both WebView onPageFinished and local file check succeed
    val pageFinished = remember { mutableStateOf(false) }
    // For example, if the file exists but the WebView is still loading, pageFinished is false, so
    // canAccept is false and the button shows the loading label.
    val canAccept = htmlReady.value && pageFinished.value

    // Shows through the WebView because the WebView's background is set to transparent.
    val dialogSurface = if (dark) Color(0xFF2C2C2E) else Color.White

    // Local legal dir: filesDir/legal/
    val baseURL = remember { "file://${File(ctx.filesDir, LEGAL_DIR_NAME).absolutePath}/" }

    // Store raw file HTML (no theme applied); apply theme only when updating WebView.
    val rawHtml = remember { mutableStateOf<String?>(null) }

    // Read local HTML files on first composition and on tab/version change
    LaunchedEffect(tab, legalVersion) {
        // Runs off the main thread and yields the HTML plus a flag for whether it is the real
        // document; a tab or version change cancels this block and starts it again.
        val (raw, hasFile) = withContext(Dispatchers.IO) {
            val dir = File(ctx.filesDir, LEGAL_DIR_NAME)
            val file = when (tab) {
                LegalTab.AGREEMENT -> File(dir, agreementFileName(legalVersion))
                LegalTab.PRIVACY -> File(dir, privacyFileName(legalVersion))
            }
            try {
                // A missing file yields a message that includes the version number, with false, so
                // Accept stays disabled.
                if (file.exists()) {
                    Pair(file.readText(Charsets.UTF_8), true)
                } else {
                    val msgv = legalVersion
                    val fallback = "<html><body><p>文档未准备好（v$msgv），请稍后重试。</p></body></html>"
                    Pair(fallback, false)
                }
            } catch (e: Exception) {
                // Any read failure is shown in the page using the exception message, or "unknown
                // error" when it has none, and also keeps Accept disabled.
                val fallback = "<html><body><p>加载失败：${e.message ?: "unknown error"}</p></body></html>"
                Pair(fallback, false)
            }
        }
        // Writing rawHtml triggers recomposition, which makes AndroidView's update call
        // updateWebView with the new text.
        rawHtml.value = raw
        htmlReady.value = hasFile
        // This forces the button to wait for onPageFinished of the newly loaded page, not the
        // previous one.
        pageFinished.value = false // reset page-ready state on each reload
    }

    // Called from AndroidView's update on every recomposition, so it has to be cheap when nothing
    // has changed.
    fun updateWebView(webView: WebView) {
        val raw = rawHtml.value ?: "<html><body><p>文档未准备好，请稍后重试。</p></body></html>"
        val themed = applyAppThemeToLegalHtml(raw, dark)
        // The hash of the themed HTML is stored in the view's tag. Recompositions with the same
        // tab, version and theme then skip reloading and do not reset pageFinished.
        val hash = themed.hashCode()
        // A WebView newly created by key(dark) has a null tag, so it always loads once.
        if (webView.tag == hash) return // content unchanged, skip reload
        // Reset before loading so Accept stays disabled until this content finishes.
        pageFinished.value = false
        // Stops any load still in progress before the new data replaces it.
        webView.stopLoading()
        webView.tag = hash
        webView.loadDataWithBaseURL(baseURL, themed, "text/html", "utf-8", null)
    }

    // onDismissRequest does nothing and DialogProperties disables back press and outside tap, so
    // only the two buttons close the dialog.
    AlertDialog(
        onDismissRequest = { /* ignore outside tap and back press */ },
        confirmButton = {
            Button(
                onClick = onAccept,
                enabled = canAccept,
                colors = ButtonDefaults.buttonColors(
                    containerColor = accentColor,
                    disabledContainerColor = accentColor.copy(alpha = 0.4f),
                ),
            ) {
                // Shows a loading label until canAccept becomes true.
                Text(
                    text = if (canAccept) "同意并继续" else "加载中…",
                    color = textPrimary,
                )
            }
        },
        dismissButton = {
            Button(
                onClick = onDismiss,
                colors = ButtonDefaults.buttonColors(
                    containerColor = buttonInactiveBg,
                ),
            ) {
                // Decline is always enabled and simply calls onDismiss.
                Text(text = "不同意")
            }
        },
        title = {
            Text(text = "用户协议与隐私政策")
        },
        text = {
            Column(
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Top,
            ) {
                // Tab row
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top,
                ) {
                    // Changing the ordinal changes tab, which restarts the LaunchedEffect to read
                    // the other document.
                    Button(
                        onClick = { tabOrdinal.value = LegalTab.AGREEMENT.ordinal },
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (tab == LegalTab.AGREEMENT) accentColor else buttonInactiveBg,
                            disabledContainerColor = buttonInactiveBg,
                        ),
                    ) {
                        Text(
                            text = "用户协议",
                            color = if (tab == LegalTab.AGREEMENT) {
                                textPrimary
                            } else {
                                buttonInactiveFg
                            },
                        )
                    }
                    Spacer(modifier = Modifier.width(8.dp))
                    Button(
                        onClick = { tabOrdinal.value = LegalTab.PRIVACY.ordinal },
                        modifier = Modifier.weight(1f),
                        colors = ButtonDefaults.buttonColors(
                            containerColor = if (tab == LegalTab.PRIVACY) accentColor else buttonInactiveBg,
                            disabledContainerColor = buttonInactiveBg,
                        ),
                    ) {
                        Text(
                            text = "隐私政策",
                            color = if (tab == LegalTab.PRIVACY) {
                                textPrimary
                            } else {
                                buttonInactiveFg
                            },
                        )
                    }
                }

                Spacer(modifier = Modifier.height(12.dp))

                // Fixed at 320dp and clipped to rounded corners; the WebView scrolls its content
                // inside this box.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(320.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(dialogSurface),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // Recreate the WebView when the theme changes so the scrollbar style follows it
                    key(dark) {
                        // factory runs once per key(dark) instance, so a theme change builds a new
                        // WebView with the matching scrollbar style; update runs after creation
                        // and on later recompositions.
                        AndroidView(
                            factory = { viewContext ->
                                val themed = ContextThemeWrapper(
                                    viewContext,
                                    if (dark) R.style.WebViewScrollbar_Dark
                                    else R.style.WebViewScrollbar_Light,
                                )
                                WebView(themed).apply {
                                    // Routes link clicks to external apps and reports page
                                    // completion back into Compose state.
                                    webViewClient = object : WebViewClient() {
                                        override fun shouldOverrideUrlLoading(
                                            view: WebView?,
                                            request: WebResourceRequest?,
                                        ): Boolean {
                                            // Returning false lets the WebView load the URL
                                            // itself.
                                            request ?: return false
                                            val uri = request.url ?: return false
                                            // Only top-level navigations can be sent to an
                                            // external app; sub-frame requests load inside the
                                            // WebView.
                                            if (!request.isForMainFrame) return false
                                            return handleUri(uri, viewContext)
                                        }

                                        // Overload for older Android versions where the
                                        // request-based method is not called; a URL that is null
                                        // or fails to parse is left to the WebView.
                                        @Deprecated("For old Android")
                                        override fun shouldOverrideUrlLoading(
                                            view: WebView?,
                                            url: String?,
                                        ): Boolean {
                                            if (url == null) return false
                                            val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return false
                                            return handleUri(uri, viewContext)
                                        }

                                        override fun onPageFinished(
                                            view: WebView?,
                                            url: String?,
                                        ) {
                                            // This alone does not enable Accept: fallback pages
                                            // also finish loading, but htmlReady stays false for
                                            // them.
                                            pageFinished.value = true
                                        }

                                        private fun handleUri(
                                            uri: Uri,
                                            context: Context,
                                        ): Boolean {
                                            // The scheme is lowercased so "HTTPS" matches. A URI
                                            // without a scheme falls through to the WebView.
                                            val scheme = uri.scheme?.lowercase() ?: return false
                                            // Other schemes, such as file links resolved against
                                            // baseURL, load inside the WebView.
                                            if (scheme !in setOf("mailto", "tel", "http", "https")) {
                                                return false
                                            }
                                            // NEW_TASK allows starting from a context that is not
                                            // an Activity. The result is true only if
                                            // startActivity did not throw, for example when no app
                                            // handles the URI; otherwise the WebView tries to load
                                            // the URL.
                                            return runCatching {
                                                context.startActivity(
                                                    Intent(Intent.ACTION_VIEW, uri).apply {
                                                        addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                                    },
                                                )
                                            }.isSuccess
                                        }
                                    }
                                    // JavaScript and DOM storage are off, so documents render as
                                    // static HTML.
                                    settings.javaScriptEnabled = false
                                    settings.domStorageEnabled = false
                                    // Overlay scrollbars so they don't take layout width
                                    overScrollMode = android.view.View.OVER_SCROLL_NEVER
                                    scrollBarStyle = android.view.View.SCROLLBARS_INSIDE_OVERLAY
                                    // Transparent so the Box's dialogSurface color forms the page
                                    // background.
                                    setBackgroundColor(android.graphics.Color.TRANSPARENT)
                                }
                            },
                            update = { webView -> updateWebView(webView) },
                        )
                    }
                }
            }
        },
        shape = RoundedCornerShape(16.dp),
        containerColor = cardBg,
        properties = DialogProperties(
            dismissOnBackPress = false,
            dismissOnClickOutside = false,
        ),
    )
}
