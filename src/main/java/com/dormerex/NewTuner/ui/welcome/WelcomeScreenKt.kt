/*
 * WelcomeScreen puts a legal consent gate ahead of the welcome text and moves from the "welcome"
 * route to the "tuner" route once consent is recorded. On first composition a LaunchedEffect reads
 * stored EULA consent from LegalPrefs and sets ready, and no legal UI is composed before that.
 * Accepting in LegalGateScreen stores consent, sets the gate to CONSENTED and calls
 * navigateToMain. navigateToMain is the one path to the tuner route, refuses unless the gate is
 * CONSENTED, and is guarded by saved state so it navigates at most once. AppIcon draws the
 * application icon as a header bitmap, and readRawTextOrNull loads the EULA text.
 */
package com.dormerex.NewTuner.ui.welcome

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.core.graphics.drawable.toBitmap
import androidx.navigation.NavController
import com.dormerex.NewTuner.R
import com.dormerex.NewTuner.logging.AppLog
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * WelcomeScreen
 * — Hosts legal + intro dialogs, then pushes to `TunerScreen`.
 */

@Composable
fun WelcomeScreen(
    navController: NavController,
    legalResId: Int = R.raw.eula,       // <- Raw EULA resource
    showIntroOnceId: String = "intro_v1",
    onAccepted: () -> Unit = {},
    navigate: () -> Unit,
    provider: PerClassLevelToggleProvider
) {
    // This call sits in the composable body rather than in an effect, so it logs on every
    // recomposition.
    AppLog.i(
        tag = "WelcomeScreen",
        opts =AppLog.Opts(extras = mapOf(
            "legalResId" to legalResId.toString()
        ))
    ) { "WS#existence" }
    //==== context/state
    val context = LocalContext.current
    // Saved state outlives configuration changes, and it stays UNKNOWN until the stored preference
    // has been read.
    var legalGate by rememberSaveable { mutableStateOf(LegalGateState.UNKNOWN) }
    var retryKey by rememberSaveable { mutableStateOf<Int?>(0) }
    var lastRequired by rememberSaveable { mutableStateOf("<Bool>") }
    var isLocalDismissed by rememberSaveable { mutableStateOf(false) }
    var isLocalAccepted  by rememberSaveable { mutableStateOf(false) }
    var isLocalShown by rememberSaveable { mutableStateOf(false) }
    var ready by rememberSaveable { mutableStateOf(false) }
    var launched by rememberSaveable { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Saved so that navigation is not repeated after a rotation or recreation.
    var didNavigate by rememberSaveable { mutableStateOf(false) }

    //==== API
    fun navigateToMain(reason: String = "unknown") {
        if (!didNavigate) {
            // Navigation is refused unless consent is given, and the reason and gate name are
            // logged. For example, tapping Begin while DECLINED logs a warning and the user stays
            // on this screen.
            if (legalGate != LegalGateState.CONSENTED) {
                AppLog.w("WelcomeScreen",
                    opts = AppLog.Opts(extras = mapOf("reason" to reason, "legalGate" to legalGate.name))
                ) { "navigateToMain blocked by legalGate" }
                return
            }
            // This is set before navigating, so calls that come in later from recomposition or
            // coroutines return early.
            didNavigate = true
            AppLog.i("WelcomeScreen", opts = AppLog.Opts(extras = mapOf("reason" to reason))) { "navigateToMain()" }

            // Popping "welcome" inclusively removes it from the back stack, so Back from the tuner
            // does not return here, and single-top stops a second tuner entry.
            navController.navigate("tuner") {
                popUpTo("welcome") { inclusive = true }
                launchSingleTop = true
            }
        }
    }

    // The Unit key runs this once per entry into composition. A gate already restored from saved
    // state skips the read, and any failure while reading counts as no consent.
    LaunchedEffect(Unit) {
        if (legalGate == LegalGateState.UNKNOWN) {
            val consented = runCatching { LegalPrefs.getEula(context).first() }
                .getOrElse { false }
            legalGate = if (consented) LegalGateState.CONSENTED else LegalGateState.UNKNOWN
        }
        // ready becomes true even when the read fails, so the legal gate still appears.
        ready = true
    }

    // ---- Legal gate (First & required: Must agree before entering)
    val showLegal = if (!ready) {
        // Nothing is shown while the preference is read, so a user who has already consented never
        // sees the gate flash.
        false
    } else {
        // Primary consent is requested whenever the gate is not CONSENTED. The EULA text is read
        // again on each recomposition and is null if the resource cannot be read. The preference
        // write runs in scope and is not awaited before navigating.
        LegalGateScreen(
            isPriminaryConsent = (legalGate != LegalGateState.CONSENTED),
            eulaText =readRawTextOrNull(context, legalResId),
            onDecline = {
                AppLog.w("WelcomeScreen") { "legalGate=DECLINED" }
                legalGate = LegalGateState.DECLINED
            },
            onAccept = { privacyScreen, healthScreen ->
                AppLog.i("WelcomeScreen",
                    opts = AppLog.Opts(extras = mapOf(
                        "viewPrivacy" to privacyScreen.toString(),
                        "viewHealth" to healthScreen.toString()
                    ))
                ) { "legalGate=CONSENTED" }

                scope.launch { LegalPrefs.setEula(context, true) }
                legalGate = LegalGateState.CONSENTED
                onAccepted()
                AppLog.i("WelcomeScreen") { "Proceed after consent" }
                // Navigate to next route
                if (!launched) {
                    // legalGate was assigned CONSENTED just above, and navigateToMain reads the
                    // current state value, so the consent check passes.
                    navigateToMain(reason = "legal_accepted")
                }
            }
        )
    }

    // ---- Intro (OneTime; Blocking) & avoid locking early; should show only after legal is CONSENTED.
    val introGateOpen = when (legalGate) {
        // LOCKED opens the intro gate as well as CONSENTED.
        LegalGateState.CONSENTED,
        LegalGateState.LOCKED -> true
        else -> false
    }
    val showIntro = introGateOpen && !isLocalDismissed

    isLocalShown = showIntro
    // This block runs on every recomposition while consent holds and launches a coroutine each
    // time. The gateKey check lets only a change of key act: "CONSENTED|true" differs from the
    // initial "<Bool>", so the first pass logs and navigates, and later passes with the same key
    // do nothing. A user already consented in preferences therefore goes straight to the tuner.
    if (ready && legalGate == LegalGateState.CONSENTED) {
        scope.launch {
            val gateKey = "${legalGate.name}|${showIntro}"
            if (lastRequired != gateKey) {
                lastRequired = gateKey
                AppLog.i(
                    tag = "WelcomeScreen",
                    opts = AppLog.Opts(extras = mapOf(
                        "introGate: ${showIntro}" to "0",
                        "gateKey: $gateKey" to "1"
                    ))
                ) { "navigateToMain#gate#introGate($showIntro)" }
                navigateToMain(reason = "gates_open")
            }
        }
    }
    // Static welcome content, centred horizontally under the status bar.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            AppIcon(32.dp)
            Spacer(Modifier.width(8.dp))
            Text("Enjoy the Tuner!")
        }
        Spacer(Modifier.height(6.dp))
        Text("Polish your instrument like a polished image.")
        Text("We never collect your voice data.")
        Spacer(Modifier.height(12.dp))
        Text("Tuner System will proceed to the tuning screen from system instantly, just as the clip.")
        Spacer(Modifier.height(12.dp))
        Text(
            "‚ï∞‚îà‚û§ Use Base Mode when you just hear 'ma, ma, ma‚Ä¶' and don't know what to do.\n"
        )
        Text(
            "‚ï∞‚îà‚û§ Use Perfection Tuner Mode when you want to smooth out your Debussy‚Äôs L‚Äôisle and L‚Äôisle joyeuse‚Äî\n" +
                    "‚úÖ Minimal latency t_min = 32ms\n" +
                    "‚ö†Ô∏è Avoid t >= 128ms updated.\n"
        )
        Spacer(Modifier.height(12.dp))
        // Begin logs a fixed example entry and then tries to navigate; the consent check in
        // navigateToMain still applies.
        Button(onClick = {
            AppLog.i("WelcomeScreen",
                opts = AppLog.Opts(extras = mapOf(
                    "No.1" to "Eat",
                    "No.2" to "Apple",
                    "No.3" to "Days Away",
                ))) { "Example" }
            // TODO: Write an example to the logbook
            navigateToMain(reason = "locked")
        },  ) { Text("Begin") }
    }
}

//=== Header Compositions
@Composable
internal fun AppIcon(size: Dp = 32.dp) {
    val ctx = LocalContext.current
    val density = LocalDensity.current
    // Remembered without keys, so the icon is looked up once while this composable stays in
    // composition.
    val drawable = remember {
        ctx.packageManager.getApplicationIcon(ctx.packageName)
    }
    // Converts dp to whole pixels at the current density, for example 32.dp at density 2.75 gives
    // 88 px.
    val sizePx = with(density) { size.roundToPx() }
    // Re-render the bitmap only when the icon or the pixel size changes
    val bmp = remember(drawable, sizePx) {
        // ARGB_8888 keeps the alpha channel, so transparent parts of the icon stay transparent.
        drawable.toBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
    }
    // A null description marks the icon as decorative, so accessibility services skip it.
    Image(
        bitmap = bmp.asImageBitmap(),
        contentDescription = null,
        modifier = Modifier.size(size)
    )
}

// -----------------------------
// Footnotes. Helpers
// -----------------------------
private fun readRawTextOrNull(ctx: Context, resId: Int): String? {
    return try {
        // The raw resource is decoded as UTF-8.
        val br = BufferedReader(InputStreamReader(ctx.resources.openRawResource(resId), Charsets.UTF_8))
        // use closes the reader and the underlying stream even if reading throws.
        br.use { it.readText() }
    } catch (_: Throwable) {
        // Any Throwable, including a missing resource, yields null rather than crashing
        // composition.
        null
    }
}
