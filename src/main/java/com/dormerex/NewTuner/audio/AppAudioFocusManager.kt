/*
 * Shares one system audio focus request among owners keyed by string id: the first granted request
 * asks the system, later owners just join the set, and focus is abandoned once the last owner
 * releases.
 */
package com.dormerex.NewTuner.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import com.dormerex.NewTuner.logging.AppLog

private const val LOG_TAG_FOCUS = "AppAudioFocusManager"

/**
 * 应用级音频焦点：多个使用者（按 id）共享一次系统焦点请求，最后一个释放时放弃焦点。
 */
class AppAudioFocusManager(context: Context) {
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val owners = mutableSetOf<String>()
    private val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
        .setAudioAttributes(
            AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()
        ).build()

    /** 为 [ownerId] 请求焦点，返回是否获得。 */
    @Synchronized
    fun request(ownerId: String): Boolean {
        // While any owner is held, focus is already granted, so the system is asked only when the
        // set is empty; a denial adds nobody.
        val granted = owners.isNotEmpty() ||
            audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
        if (granted) owners += ownerId
        AppLog.d(LOG_TAG_FOCUS) { "request $ownerId granted=$granted" }
        return granted
    }

    @Synchronized
    fun release(ownerId: String) {
        // Unknown or repeated ids are ignored because remove returns false.
        if (owners.remove(ownerId) && owners.isEmpty()) audioManager.abandonAudioFocusRequest(request)
    }
}
