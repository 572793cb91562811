/*
 * Shows the user agreement and privacy policy in a tabbed Compose page and renders the chosen
 * document as HTML in an embedded WebView. For each tab it picks the highest-versioned valid copy
 * from internal storage or bundled assets, and it loads that copy on the IO dispatcher whenever
 * the tab changes. When nothing valid is found, a centered reload control asks the backend for the
 * current version, downloads both documents, stores them as versioned files, prunes older ones,
 * then loads again. Before display, theme CSS for the resolved light or dark appearance is
 * injected into the HTML head. The WebView is created only after a short delay and reloads only
 * when the themed HTML changes, and links are handed to outside apps instead of navigating inside
 * the page.
 */
package com.dormerex.NewTuner.ui.about

import android.content.Context
import android.content.Intent
import android.graphics.Outline
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.view.ViewOutlineProvider
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.dormerex.NewTuner.R
import com.dormerex.NewTuner.data.remote.UserBackendService
import com.dormerex.NewTuner.ui.common.BottomInsetsSpacer
import com.dormerex.NewTuner.ui.common.consumeVerticalSystemInsets
import com.dormerex.NewTuner.ui.settings.LocalBottomOverlayExtra
import com.dormerex.NewTuner.ui.settings.SettingsViewModel
import com.dormerex.NewTuner.ui.theme.ButtonInactiveBg as buttonInactiveBg
import com.dormerex.NewTuner.ui.theme.ButtonInactiveFg as buttonInactiveFg
import com.dormerex.NewTuner.ui.theme.CardBg as cardBg
import com.dormerex.NewTuner.ui.theme.PageBg as pageBg
import com.dormerex.NewTuner.ui.theme.TextSecondary as textSecondary
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Legal documents page: agreement and privacy tabs on top

// Base URL for the HTML bundled in assets/legal
private const val ASSET_BASE_URL = "file:///android_asset/legal/"
// Online copies of the documents; the run-time setting newtuner.api.base (e.g. a local stand-in
// server) replaces the host.
private val LEGAL_PRIVACY_URL = (System.getProperty("newtuner.api.base") ?: "https://legal.example/") + "newtuner-legal/privacy.html"
/**
 * Both URLs are built once, when the file's top-level values are first initialized, so a value of
 * the property set after that is not picked up.
 */
private val LEGAL_AGREEMENT_URL = (System.getProperty("newtuner.api.base") ?: "https://legal.example/") + "newtuner-legal/agreement.html"
// Directory in internal storage: versioned filenames (privacy_vN.html / agreement_vN.html).
// Only the latest downloaded version is kept; older ones are cleaned up automatically.
private const val LEGAL_DIR_NAME = "legal"

/**
 * Until this delay passes, a spinner stands in for the WebView even when the document has already
 * loaded.
 */
private const val WEBVIEW_INIT_DELAY_MS = 500L

/**
 * Tab index 0 is the agreement and 1 is the privacy policy. The tab effect and the reload control
 * both update doc, loading and error in the same order: set loading, clear error, load, set error
 * if nothing was found, clear loading.
 */
@Composable
fun LegalPage(aboutViewModel: SettingsViewModel) {
    val ui by aboutViewModel.ui.collectAsState()
    var selectedTab = remember { mutableStateOf(0) }
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()

    val appearance = ui.appearanceLabel
    // Two dark labels force dark, two light labels force light, and any other label follows the
    // system setting.
    val isDark = when (appearance) {
        "深色", "深色模式" -> true
        "浅色", "浅色模式" -> false
        else -> androidx.compose.foundation.isSystemInDarkTheme()
    }
    val bg = if (isDark) Color(0xFF2C2C2E) else Color.White
    val bottomOverlayExtra = LocalBottomOverlayExtra.current

    // Any index other than 0 maps to the privacy tab.
    val currentTab = if (selectedTab.value == 0) LegalTabInPage.AGREEMENT else LegalTabInPage.PRIVACY
    
    val doc = remember { mutableStateOf<LegalDoc?>(null) }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // webview availability flag: set to true after delay to allow time for webview creation
    val webViewReady = remember { mutableStateOf(false) }

    // Create the WebView only after a short delay once the page is entered.
    LaunchedEffect(Unit) {
        // Runs once per entry into the composition, so leaving and re-entering the page restarts
        // the wait.
        delay(WEBVIEW_INIT_DELAY_MS)
        webViewReady.value = true
    }

    // Load the document for the current tab from local copies; the reload button also fetches the online copies.
    LaunchedEffect(currentTab) {
        // Keyed on the tab, so switching tabs cancels a load that is still running and starts one
        // for the new tab.
        loading.value = true
        error.value = null
        // Null means neither internal storage nor assets held a valid copy for this tab.
        doc.value = withContext(Dispatchers.IO) { loadBestLegalDoc(ctx, currentTab) }
        if (doc.value == null) {
            error.value = "文档未准备好。"
        }
        loading.value = false
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(pageBg)
            .consumeVerticalSystemInsets()
            .padding(horizontal = 16.dp, vertical = 0.dp)
    ) {
        // Tabs at the top
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Capsule("用户协议", selectedTab.value == 0, { selectedTab.value = 0 }, ui.accentColor)
            Capsule("隐私政策", selectedTab.value == 1, { selectedTab.value = 1 }, ui.accentColor)
        }
        Spacer(Modifier.height(12.dp))

        // Document card
        Column(
            modifier = Modifier
                .weight(1f)
                .background(cardBg, RoundedCornerShape(8.dp))
                .padding(16.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Exactly one of four states is drawn: a spinner while loading, a spinner while the
            // WebView delay runs, the WebView once both the document and the delay are ready, or
            // the reload control when loading ended without a document.
            Box(modifier = Modifier.fillMaxSize()) {
                // Load/display HTML
                if (loading.value) {
                    Box(modifier = Modifier.align(Alignment.Center)) {
                        CircularProgressIndicator()
                    }
                } else if (doc.value != null && !webViewReady.value) {
                    // Waiting for the delayed WebView creation
                    Box(modifier = Modifier.align(Alignment.Center)) {
                        CircularProgressIndicator()
                    }
                } else if (doc.value != null && webViewReady.value) {
                    val isDarkInner = isDark
                // The corner radius is clipped in the view layer so the rectangular WebView content gets rounded corners
                val density = LocalDensity.current
                // Converted to pixels because the Outline API works in view pixels.
                val cornerRadiusPx = with(density) { 12.dp.toPx() }
                val bgArgb = bg.toArgb()
                // factory runs once and builds a FrameLayout holding one WebView; update runs on
                // recomposition and finds that WebView as child 0.
                AndroidView(
                    factory = { c ->
                        // Themed context so the WebView picks up the scrollbar style
                        val themedContext = ContextThemeWrapper(
                            c,
                            if (isDarkInner) R.style.WebViewScrollbar_Dark else R.style.WebViewScrollbar_Light
                        )
                        val container = FrameLayout(themedContext).apply {
                            setBackgroundColor(Color.Transparent.toArgb())
                            // Clip container corner radius via Outline
                            clipToOutline = true
                            // The outline is a rounded rectangle covering the container's current
                            // size, and clipToOutline makes its children, the WebView included,
                            // draw inside it.
                            outlineProvider = object : ViewOutlineProvider() {
                                override fun getOutline(view: View, outline: Outline) {
                                    outline.setRoundRect(0, 0, view.width, view.height, cornerRadiusPx)
                                }
                            }
                            // The outline is computed from width and height, so it must be
                            // invalidated after each layout change; otherwise the clip would keep
                            // an old size, such as 0 by 0 from before the first layout.
                            addOnLayoutChangeListener { v, _, _, _, _, _, _, _, _ -> v.invalidateOutline() }
                        }
                        val webView = WebView(themedContext).apply {
                            webViewClient = object : WebViewClient() {
                                // Returning true for every request keeps the WebView from
                                // navigating on its own; the link goes to whatever app handles
                                // ACTION_VIEW.
                                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                                    // Links open outside the page
                                    runCatching {
                                        // runCatching swallows the failure when no app can open
                                        // the URL, and NEW_TASK is added because c is not known to
                                        // be an Activity.
                                        c.startActivity(
                                            Intent(Intent.ACTION_VIEW, request.url).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        )
                                    }
                                    return true
                                }
                            }
                            settings.javaScriptEnabled = false // Scripts and DOM storage stay off
                            settings.domStorageEnabled = false
                            // Do not allow slide beyond boundary
                            overScrollMode = View.OVER_SCROLL_NEVER
                            // Scroll bar drawn as an overlay inside the content
                            scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
                            setLayerType(View.LAYER_TYPE_HARDWARE, null)
                            // Transparent so that the card background and rounded corners show
                            // through, matching the transparent body set by the injected CSS.
                            setBackgroundColor(Color.Transparent.toArgb())
                        }
                        container.addView(webView, FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.MATCH_PARENT
                        ))
                        container
                    },
                    update = { container ->
                        val webView = container.getChildAt(0) as WebView
                        // Reload only when the themed HTML changed
                        val html = doc.value?.html ?: "<html><body><p>文档未准备好。</p></body></html>"
                        val htmlWithTheme = applyAppThemeToLegalHtml(html, isDarkInner)
                        val docHtmlHash = htmlWithTheme.hashCode()
                        if (webView.tag != docHtmlHash) {
                            // The tag stores the hash of the last loaded themed HTML. For example,
                            // recomposing with the same document and theme gives the same hash and
                            // skips the reload, while switching the theme changes the CSS, changes
                            // the hash, and reloads the page.
                            webView.tag = docHtmlHash
                            // The base URL is the document's own folder, in storage or in assets,
                            // so relative links and resources in the HTML resolve beside it.
                            webView.loadDataWithBaseURL(
                                doc.value?.baseUrl,
                                htmlWithTheme,
                                "text/html",
                                "utf-8",
                                null
                            )
                        }
                    },
                    modifier = Modifier.matchParentSize()
                )
            } else {
                // Press to reload central button (loading/no content)
                val btnText = if (currentTab == LegalTabInPage.AGREEMENT) "单击重新加载用户协议" else "单击重新加载隐私政策"
                // This uses the composition's scope, which a tab switch does not cancel, unlike
                // the LaunchedEffect above, so the tab is read again after the download.
                Column(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .clickable(enabled = !loading.value) {
                            scope.launch {
                                loading.value = true
                                error.value = null
                                // The result is not checked. Either way the best local copy is
                                // loaded next, and that is the new version only if it was stored.
                                withContext(Dispatchers.IO) { reloadLegalDocs(ctx) }
                                // The tab may have switched during the download: load the one shown now.
                                val tab = if (selectedTab.value == 0) LegalTabInPage.AGREEMENT else LegalTabInPage.PRIVACY
                                doc.value = withContext(Dispatchers.IO) { loadBestLegalDoc(ctx, tab) }
                                if (doc.value == null) {
                                    error.value = "文档未准备好。"
                                }
                                loading.value = false
                            }
                        }
                        .padding(horizontal = 24.dp, vertical = 12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(btnText, color = ui.accentColor, style = MaterialTheme.typography.bodyMedium)
                    // error is set only when loading ends without a document, which is also the
                    // only state that reaches this branch.
                    if (error.value != null) {
                        Spacer(Modifier.height(8.dp))
                        Text(error.value ?: "", color = textSecondary, style = MaterialTheme.typography.bodySmall, textAlign = TextAlign.Center)
                    }
                }
            }
            }
        }

        // The bottom safe area uses the common component plus the global overlay extra so content is not covered
        BottomInsetsSpacer(includeIme = false, minHeight = 12.dp, extraHeight = 12.dp + bottomOverlayExtra)
    }
}

/**
 * Weight 1f inside the Row makes both capsules share the width equally, and RoundedCornerShape(50)
 * is a percentage, giving fully round ends.
 */
@Composable
private fun RowScope.Capsule(
    text: String,
    selected: Boolean,
    onClick: () -> Unit,
    accent: Color
) {
    // The selected capsule takes the accent color, and the other uses the inactive theme colors.
    val colors = if (selected) {
        ButtonDefaults.buttonColors(
            containerColor = accent,
            contentColor = Color.Black  // Pure black text for selected state on accent background
        )
    } else {
        ButtonDefaults.buttonColors(
            containerColor = buttonInactiveBg,
            contentColor = buttonInactiveFg
        )
    }
    Button(
        onClick = onClick,
        colors = colors,
        modifier = Modifier.weight(1f),
        shape = RoundedCornerShape(50)
    ) {
        Text(text, fontWeight = FontWeight.Medium)
    }
}

/**
 * Version numbers go into the names, so ver 3 gives privacy_v3.html and agreement_v3.html.
 */
private fun privacyFileName(ver: Int) = "privacy_v${ver}.html"
private fun agreementFileName(ver: Int) = "agreement_v${ver}.html"

/**
 * The same names are looked up under the legal folder of the bundled assets, for example
 * legal/agreement_v3.html.
 */
private fun privacyAssetPath(ver: Int) = "$LEGAL_DIR_NAME/${privacyFileName(ver)}"
private fun agreementAssetPath(ver: Int) = "$LEGAL_DIR_NAME/${agreementFileName(ver)}"

/** Delete old files: keeps only the files of the given version, removes older versioned files and the unversioned legacy files. */
private fun purgeOldLegalHtmlFiles(ctx: Context, keepVersion: Int) {
    // Example with keepVersion 3: privacy_v3.html stays, privacy_v2.html and the plain
    // privacy.html are deleted, and a file whose extracted version is 4 or null is left alone. A
    // failed delete is ignored.
    val dir = File(ctx.filesDir, LEGAL_DIR_NAME)
    if (!dir.exists()) return
    val keepPrivacy = privacyFileName(keepVersion)
    val keepAgreement = agreementFileName(keepVersion)
    // listFiles can return null on an I/O error, and in that case nothing is deleted.
    dir.listFiles()?.forEach { f ->
        val name = f.name
        if (name == keepPrivacy || name == keepAgreement) return@forEach
        if (name == "privacy.html" || name == "agreement.html") {
            runCatching { f.delete() }
            return@forEach
        }
        val v = LegalVersionResolver.extractVersion(name)
        if (v != null && v < keepVersion) runCatching { f.delete() }
    }
}

/** Fetch the server version, download both documents and store them under that version in filesDir/legal. */
private suspend fun reloadLegalDocs(ctx: Context): Boolean {
    // Any exception, from the version call, a write or the purge, ends as false.
    return try {
        // The downloads below block the thread, which is why the caller runs this whole function
        // on Dispatchers.IO.
        val verResp = UserBackendService.api.getLegalVersion()
        if (!verResp.ok) return false
        val ver = verResp.version
        // A failed download becomes null, which isHtmlValid rejects in the next step.
        val privacyText = try { downloadTextBlocking(LEGAL_PRIVACY_URL) } catch (_: Exception) { null }
        val agreementText = try { downloadTextBlocking(LEGAL_AGREEMENT_URL) } catch (_: Exception) { null }
        // Both texts are checked before either file is written, so a failed or non-HTML download
        // of either document stores nothing new.
        if (!isHtmlValid(privacyText) || !isHtmlValid(agreementText)) return false
        val dir = File(ctx.filesDir, LEGAL_DIR_NAME)
        dir.mkdirs()
        File(dir, privacyFileName(ver)).writeText(privacyText!!, Charsets.UTF_8)
        File(dir, agreementFileName(ver)).writeText(agreementText!!, Charsets.UTF_8)
        // Runs only after both writes have returned, and it never deletes files of ver itself.
        purgeOldLegalHtmlFiles(ctx, ver)
        true
    } catch (_: Exception) {
        false
    }
}

/**
 * A blocking GET with 8-second connect and read timeouts. HttpURLConnection throws from
 * inputStream on error status codes, and the callers catch that.
 */
private fun downloadTextBlocking(url: String): String {
    val conn = URL(url).openConnection() as HttpURLConnection
    conn.connectTimeout = 8000
    conn.readTimeout = 8000
    conn.inputStream.bufferedReader(Charsets.UTF_8).use { reader ->
        return reader.readText()
    }
}

/**
 * Only the first 512 characters are checked, lowercased. Text starting with <!DOCTYPE HTML> or
 * <html passes, while blank text or a plain-text or JSON body fails.
 */
private fun isHtmlValid(html: String?): Boolean {
    if (html == null) return false
    if (html.isBlank()) return false
    val head = html.take(512).lowercase()
    return head.contains("<html") || head.contains("<!doctype html")
}

/**
 * A missing asset or a read failure gives null instead of an exception.
 */
private fun readAssetTextOrNull(ctx: Context, assetPath: String): String? {
    return runCatching {
        ctx.assets.open(assetPath).bufferedReader(Charsets.UTF_8).use { it.readText() }
    }.getOrNull()
}

/**
 * Null for a missing file or a failed read.
 */
private fun readFileTextOrNull(file: File): String? {
    return runCatching { if (file.exists()) file.readText(Charsets.UTF_8) else null }.getOrNull()
}

/** Select the document to display: the highest version among filesDir and assets wins; on a tie filesDir is preferred. */
private fun loadBestLegalDoc(ctx: Context, tab: LegalTabInPage): LegalDoc? {
    // Each resolver gives null when it finds no version in its location, and that location is then
    // not tried.
    val fileVer = LegalVersionResolver.resolveFromFilesDir(ctx)
    val assetVer = LegalVersionResolver.resolveFromAssets(ctx)
    // Candidates are ordered by version descending, with storage before assets on equal versions.
    // For example, file 3 and asset 2 try the file first, file 2 and asset 2 also try the file
    // first, and file 1 and asset 2 try the asset first.
    val versionsToTry = buildList {
        if (fileVer != null) add("file" to fileVer)
        if (assetVer != null) add("asset" to assetVer)
    }.sortedWith(compareByDescending<Pair<String, Int>> { it.second }.thenBy { if (it.first == "file") 0 else 1 })

    // The first candidate whose text passes isHtmlValid wins. A missing or invalid file falls
    // through to the next candidate, so a corrupted agreement_v3.html in storage yields the
    // bundled v2 copy.
    for ((source, ver) in versionsToTry) {
        val html = when (source) {
            "file" -> {
                val dir = File(ctx.filesDir, LEGAL_DIR_NAME)
                val file = File(dir, if (tab == LegalTabInPage.PRIVACY) privacyFileName(ver) else agreementFileName(ver))
                val text = readFileTextOrNull(file)
                // The base URL ends in a slash so that relative references resolve inside the
                // legal folder.
                if (isHtmlValid(text)) LegalDoc(text!!, "file://" + dir.absolutePath + "/") else null
            }
            else -> {
                val path = if (tab == LegalTabInPage.PRIVACY) privacyAssetPath(ver) else agreementAssetPath(ver)
                val text = readAssetTextOrNull(ctx, path)
                if (isHtmlValid(text)) LegalDoc(text!!, ASSET_BASE_URL) else null
            }
        }
        if (html != null) return html
    }
    // Null when neither source has a version or no candidate holds valid HTML for this tab.
    return null
}

/** Injects the app theme colors (light or dark) into the HTML head. */
fun applyAppThemeToLegalHtml(raw: String, isDark: Boolean): String {
    // Every rule uses !important so it overrides colors from the document's own styles, and the
    // transparent body lets the card show through.
    val themeCss = "<style id=\"app-theme\">" + (if (isDark) {
        """
        :root { color-scheme: dark; }
        body { background: transparent !important; color: #e5e7eb !important; }
        h1, h2, h3 { color: #ffffff !important; }
        p, li { color: #e5e7eb !important; }
        a { color: #8ab4f8 !important; }
        """
    } else {
        """
        :root { color-scheme: light; }
        body { background: transparent !important; color: #111827 !important; }
        h1, h2, h3 { color: #111827 !important; }
        p, li { color: #111827 !important; }
        a { color: #2563eb !important; }
        """
    }) + "</style>"
    // The style goes in just before the first closing head tag, matched in any letter case, and
    // HTML without one gets a new head prepended.
    return if (raw.contains("</head>", ignoreCase = true)) {
        raw.replaceFirst("</head>", themeCss + "</head>", ignoreCase = true)
    } else {
        "<head>$themeCss</head>$raw"
    }
}
