/*
 * Runs a one-time typeface measurement for the welcome screen and prepares versioned legal HTML
 * pages in app storage. WelcomePrewarm restarts its effect whenever the provided typeface changes.
 * fallbackToLocalLegal takes the version reported by LocalLegalVersionResolver, copies any missing
 * privacy and agreement pages from assets into filesDir/legal, and then sets the data-store flags
 * that request the legal dialog.
 */
package com.dormerex.NewTuner.ui.welcome

import android.content.Context
import android.graphics.Typeface
import android.os.Trace
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.datastore.preferences.core.edit
import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.appDataStore
import com.dormerex.NewTuner.data.localBravuraTypeface
import com.dormerex.NewTuner.logging.AppLog
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Measures the Bravura typeface on a background dispatcher once it is available.
@Composable
fun WelcomePrewarm() {
    val typeface: Typeface? = localBravuraTypeface.current
    // Keyed on the typeface, so a change cancels the running effect and starts a new one; a null
    // typeface logs and stops before measuring.
    LaunchedEffect(typeface) {
        AppLog.debug(
            "WelcomePrewarm",
            AppLog.Opts(null, null, null, null, "WelcomePrewarm.enter", mapOf("hasTypeface" to (typeface != null)))
        ) { "WelcomePrewarm enter" }
        if (typeface == null) return@LaunchedEffect
        Trace.beginSection("WelcomePrewarm.measure")
        try {
            withContext(Dispatchers.Default) { measureTypeface(typeface) }
            AppLog.debug(
                "WelcomePrewarm",
                AppLog.Opts(null, null, null, null, "WelcomePrewarm.done")
            ) { "WelcomePrewarm done" }
        } finally {
            // Ending the section in finally keeps begin and end paired even if measurement throws
            // or the effect is cancelled.
            Trace.endSection()
        }
    }
}

private fun privacyFileName(ver: Int) = "privacy_v$ver.html"
private fun agreementFileName(ver: Int) = "agreement_v$ver.html"

/**
 * For version 3 this gives "legal/privacy_v3.html"; the copied file keeps the same name under
 * filesDir/legal.
 */
private fun privacyAssetPath(ver: Int) = "legal/${privacyFileName(ver)}"
private fun agreementAssetPath(ver: Int) = "legal/${agreementFileName(ver)}"

private fun copyAssetToFile(ctx: Context, assetPath: String, out: File) {
    out.parentFile?.mkdirs()
    ctx.assets.open(assetPath).use { input ->
        out.outputStream().use { output -> input.copyTo(output) }
    }
}

private fun ensureLocalLegalFiles(ctx: Context, ver: Int) {
    val legalDir = File(ctx.filesDir, "legal").apply { mkdirs() }

    val privacyFile = File(legalDir, privacyFileName(ver))
    val agreementFile = File(legalDir, agreementFileName(ver))

    // A file that already exists is never copied again, so each version is copied at most once.
    if (!privacyFile.exists()) copyAssetToFile(ctx, privacyAssetPath(ver), privacyFile)
    if (!agreementFile.exists()) copyAssetToFile(ctx, agreementAssetPath(ver), agreementFile)

    purgeOldLegalHtmlFiles(ctx, ver)
}

private suspend fun fallbackToLocalLegal(
    ctx: Context,
    confirmedVersion: Int?
) {
    val localVer = LocalLegalVersionResolver.get(ctx)
    if (localVer == null) {
        AppLog.error("WelcomeLegal") { "No local legal html found in assets/legal (privacy_v*.html + agreement_v*.html)" }
        return
    }

    // Example: confirmed 2 and local 2 returns without writing; local 3 continues; a null
    // confirmed version always continues.
    if (confirmedVersion != null && localVer <= confirmedVersion) return

    ensureLocalLegalFiles(ctx, localVer)

    // Runs only after both files were ensured without throwing.
    ctx.appDataStore.edit {
        it[PrefKeys.LEGAL_SHOULD_SHOW_DIALOG] = true
        it[PrefKeys.LEGAL_REMOTE_VERSION] = localVer
    }
}
