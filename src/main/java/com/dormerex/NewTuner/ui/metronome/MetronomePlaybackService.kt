/*
 * A foreground service tied to the background metronome. On creation it builds a low-importance
 * channel and an ongoing notification with a stop action, then enters the foreground, using the
 * media-playback type on Android 10 and later. It watches the shared playback state and stops
 * itself once that state is neither playing nor stopping. The notification's stop action returns
 * through onStartCommand as a user stop.
 */
package com.dormerex.NewTuner.ui.metronome

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import com.dormerex.NewTuner.R
import com.dormerex.NewTuner.logging.AppLog
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

private const val LOG_TAG_SERVICE = "MetronomeService"

/**
 * Foreground service that keeps the process alive while [MetronomeBgPlayback] plays; it stops
 * itself once the background playback has fully stopped.
 */
class MetronomePlaybackService : Service() {

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        val nm = getSystemService(NotificationManager::class.java)!!
        // Creating a channel that already exists with the same ID is permitted, so repeating this
        // on every create is harmless.
        nm.createNotificationChannel(
            NotificationChannel(CHANNEL_ID, getString(R.string.metronome_channel_name), NotificationManager.IMPORTANCE_LOW)
        )
        // The action targets this same service with ACTION_STOP, so tapping stop arrives in
        // onStartCommand.
        val stop = PendingIntent.getService(
            this, 0, Intent(this, MetronomePlaybackService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        val n = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(getString(R.string.metronome_playing))
            .setOngoing(true)
            .addAction(Notification.Action.Builder(null, getString(R.string.metronome_stop), stop).build())
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            startForeground(NOTIFICATION_ID, n)
        }
        scope.launch {
            // first suspends until the condition holds. If playback had already stopped before
            // creation, it completes immediately and the service stops right away.
            MetronomeBgPlayback.state.first { !it.isPlaying && !it.isStopping }
            AppLog.i(LOG_TAG_SERVICE) { "bg playback stopped, stopping service" }
            stopSelf()
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // stopNow only begins the stop; the service itself ends later, when the watcher above sees
        // the stopped state.
        if (intent?.action == ACTION_STOP) MetronomeBgPlayback.stopNow(StopReason.USER)
        // The system will not recreate the service after killing it.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Cancels the state watcher so it cannot call stopSelf after destruction.
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL_ID = "metronome_playback"
        private const val NOTIFICATION_ID = 7301
        private const val ACTION_STOP = "com.dormerex.NewTuner.metronome.STOP"

        /** Starts the service in the foreground for the running background playback. */
        fun ensureForeground(context: Context) {
            // Because it uses startForegroundService, onCreate must reach startForeground within
            // the platform's time limit.
            context.startForegroundService(Intent(context, MetronomePlaybackService::class.java))
        }
    }
}
