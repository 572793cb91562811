/*
 * Connects the tuner view model to the Android side of the screen: microphone permission, starting
 * and stopping pitch and FFT analysis, keep-screen-on, a landscape lock, and the reference tone
 * with audio focus. Each concern is a separate effect keyed on the state it follows, so each one
 * changes on its own. The tone effect restarts whenever any of its inputs change, such as note,
 * octave, A4, waveform or engine.
 */
package com.dormerex.NewTuner.ui.tuner

import android.Manifest
import android.app.Activity
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.LifecycleStartEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dormerex.NewTuner.audio.AppAudioFocusManager
import com.dormerex.NewTuner.audio.waveformOf
import com.dormerex.NewTuner.ui.settings.findActivity
import com.dormerex.NewTuner.utils.WideOrTwoPaneScaffold

/**
 * The request and both releases use the same owner tag.
 */
private const val FOCUS_OWNER = "tuner_ref_tone"

/**
 * The tuner tab: asks for the microphone, runs pitch detection while the screen is started, keeps
 * the screen on as set, plays the reference tone while it is toggled on, and lays the page out
 * with [WideOrTwoPaneScaffold].
 */
@Composable
fun TunerScreen(
    modifier: Modifier = Modifier,
    onOpenLogin: () -> Unit = {},
    onOpenMemberDetail: () -> Unit = {},
    viewModel: TunerViewModel = viewModel()
) {
    val context = LocalContext.current
    val appContext = context.applicationContext
    val uiState by viewModel.uiState.collectAsState()
    val topStyle by viewModel.topStyle.collectAsState()
    val midStyle by viewModel.midStyle.collectAsState()
    val pitchHistory by viewModel.pitchHistory.collectAsState()
    val keepScreenOn by viewModel.keepScreenOn.collectAsState()
    val landscapeEnabled by viewModel.landscapeEnabled.collectAsState()
    val refEq by viewModel.refEqEnabled.collectAsState()
    // Built on appContext and remembered, so this composition keeps one focus manager.
    val focusManager = remember { AppAudioFocusManager(appContext) }

    // attachContext runs once per composition, before any later effect restarts.
    LaunchedEffect(Unit) { viewModel.attachContext(appContext) }

    // The initial value comes from the current permission, so a mic that is already granted skips
    // the request.
    var micGranted by remember {
        mutableStateOf(ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
    }
    val askMic = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { micGranted = it }
    // The request is launched while micGranted is false. A denial writes false again, which does
    // not change the key, so the request is not repeated in a loop.
    LaunchedEffect(micGranted) { if (!micGranted) askMic.launch(Manifest.permission.RECORD_AUDIO) }

    // Keyed on micGranted, so a grant that arrives later restarts this effect and starts
    // detection.
    LifecycleStartEffect(micGranted) {
        if (micGranted) viewModel.startPitchDetection()
        // FFT and pitch detection are stopped on every stop or dispose, including during a
        // configuration change.
        onStopOrDispose {
            viewModel.stopFftAnalysis()
            viewModel.stopPitchDetection()
            // Rotation or fold keeps the tone and audio focus for the recreated screen.
            if ((context as? Activity)?.isChangingConfigurations != true) {
                // Outside a configuration change, the tone is turned off in state as well as in
                // audio, and focus is given back.
                viewModel.onRefTonePlayToggled(false)
                viewModel.refToneAudio.stop()
                focusManager.release(FOCUS_OWNER)
            }
        }
    }

    LaunchedEffect(midStyle) {
        // FFT runs only for styles that needsFft accepts; switching to any other style stops it.
        if (viewModel.needsFft(midStyle)) viewModel.startFftAnalysis(midStyle) else viewModel.stopFftAnalysis()
    }

    val view = LocalView.current
    DisposableEffect(keepScreenOn) {
        view.keepScreenOn = keepScreenOn
        // The flag is cleared on dispose and before each new keepScreenOn value is applied.
        onDispose { view.keepScreenOn = false }
    }

    DisposableEffect(landscapeEnabled) {
        val activity = context.findActivity()
        // When no lock is wanted, or there is no Activity, the dispose action does nothing.
        if (!landscapeEnabled || activity == null) return@DisposableEffect onDispose { }
        // The orientation is read before the lock and handed to LockOrientationDisposable, which
        // becomes this effect's dispose action.
        val oldOrientation = activity.requestedOrientation
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        LockOrientationDisposable(activity, oldOrientation)
    }

    // A change to any key restarts the effect. While the tone plays, that requests focus again and
    // calls play with the new values.
    LaunchedEffect(uiState.isRefTonePlaying, uiState.refNote, uiState.refOctave, uiState.a4Hz, uiState.waveformLabel, refEq,
        uiState.refPitchMode, uiState.transposeSemitones, uiState.refToneEngineLabel) {
        if (uiState.isRefTonePlaying) {
            // The focus result is stored in the view model, and play is called whatever that
            // result is.
            viewModel.setAudioFocusGranted(focusManager.request(FOCUS_OWNER))
            // If play throws, the tone is reported as off through onRefTonePlayToggled(false).
            runCatching {
                // The software engine is used only when the engine label equals "软解".
                viewModel.refToneAudio.play(appContext, viewModel.refToneFreqHz(), waveformOf(uiState.waveformLabel), refEq,
                    software = uiState.refToneEngineLabel == "软解")
            }.onFailure { viewModel.onRefTonePlayToggled(false) }
        } else {
            viewModel.refToneAudio.stop()
            focusManager.release(FOCUS_OWNER)
        }
    }

    Box(modifier.fillMaxSize()) {
        // guardedRefToggle flips the current isRefTonePlaying; the tone itself is started and
        // stopped only by the effect above.
        WideOrTwoPaneScaffold(
            uiState = uiState,
            topStyle = topStyle,
            midStyle = midStyle,
            pitchHistory = pitchHistory,
            guardedRefToggle = { viewModel.onRefTonePlayToggled(!uiState.isRefTonePlaying) },
            viewModel = viewModel,
            onOpenLogin = onOpenLogin,
            onOpenMemberDetail = onOpenMemberDetail
        )
    }
}
