/*
 * Saves the identity from a me response into prefs after logging a summary. Each value takes the
 * first non-null of several alternative response fields. Email, phone and preferred username that
 * are blank are filled from the raw JSON. The log goes through the private logGated throttle, so
 * whether it is emitted has no effect on the save.
 */
package com.dormerex.NewTuner.data.auth

import androidx.core.content.edit
import com.dormerex.NewTuner.data.remote.MeResp
import com.dormerex.NewTuner.logging.AppLog
import com.google.gson.Gson
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max

internal suspend fun ProfileStore.saveIdentityFromMe(rawJson: String?, me: MeResp) {
    // With no raw body, the parsed response is re-serialised with Gson, so id_raw_json and the
    // fallback extraction always have a JSON string.
    val json = rawJson ?: Gson().toJson(me)
    // Precedence runs left to right: sub, then user_id, then uid, then the nested user.uid. The
    // result is null only if all four are null.
    val uid  = me.sub ?: me.user_id ?: me.uid ?: me.user?.uid
    val nick = me.name ?: me.nickName ?: me.user?.name
    val avatar = me.picture ?: me.avatarUrl ?: me.user?.avatarUrl

    var email = me.email
    var phone = me.phone_number
    var preferred = me.preferred_username
    // The raw JSON is parsed only when one of the three is blank, and a parsed value replaces only
    // a blank one, so a non-blank MeResp value is kept.
    if (email.isNullOrBlank() || phone.isNullOrBlank() || preferred.isNullOrBlank()) {
        val (e, p, pu) = extractEmailPhonePreferred(json)
        if (email.isNullOrBlank()) email = e
        if (phone.isNullOrBlank()) phone = p
        if (preferred.isNullOrBlank()) preferred = pu
    }

    // Only the uid's last six characters go into the log, and contact details appear only as
    // booleans; for example, uid "abcdef123456" logs as "123456".
    val fields = mapOf("uidTail" to uid?.takeLast(6),
        "hasEmail" to !email.isNullOrBlank(),
        "hasPhone" to !phone.isNullOrBlank(),
        "hasPreferred" to !preferred.isNullOrBlank(),
        "providerType" to me.provider_type,
        "loginType" to me.loginType)
    logGated(AppLog.Level.INFO, "ProfileStore.Identity", AppLog.Opts(null, null, null, null, null, fields)) {
        "saveIdentityFromMe(): identity updated"
    }

    prefs.edit {
        putString("id_raw_json", json)
        putStringFromServer(this, "id_uid", uid)
        putStringFromServer(this, "id_sub", me.sub)
        putStringFromServer(this, "id_nickname", nick)
        putStringFromServer(this, "id_avatar", avatar)
        putStringFromServer(this, "id_provider_type", me.provider_type)
        putStringFromServer(this, "id_login_type", me.loginType)
        putStringFromServer(this, "id_email", email)
        putStringFromServer(this, "id_phone", phone)
        putStringFromServer(this, "id_preferred_username", preferred)
    }
}

// Emits through AppLog after its gating: enabled/level/toggle, once-key, every-nth, sampling,
// burst tokens, minimum interval and duplicate-message suppression.
private fun logGated(level: AppLog.Level, tag: String, opts: AppLog.Opts, message: () -> String) {
    val cfg = AppLog.cfg
    if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled(tag, level)) return
    val now = System.currentTimeMillis()
    val key = opts.key ?: "$tag:${level.name}"
    val state = AppLog.states.getOrPut(key) {
        AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
    }
    opts.onceKey?.let { if (!AppLog.onceKeys.add(it)) return }
    // A counter per key lets only multiples of n through; with n=5 the 5th and 10th calls pass,
    // and max(1, it) keeps n=0 from dividing by zero.
    opts.everyNth?.let { if (state.counter.incrementAndGet() % max(1, it) != 0) return }
    val sample = opts.sample ?: cfg.sampling[level]
    // A sampling rate outside 0..1 is ignored rather than dropping the message.
    if (sample != null && sample >= 0.0 && sample <= 1.0 && ThreadLocalRandom.current().nextDouble() > sample) return
    if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
        if (now - state.windowStart.get() >= cfg.burstWindowMs) {
            state.windowStart.set(now)
            state.tokens.set(cfg.burstAllow)
        }
        if (state.tokens.getAndDecrement() <= 0) {
            state.tokens.incrementAndGet()
            state.suppressed.incrementAndGet()
            return
        }
    }
    val minInterval = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
    if (minInterval > 0L && now - state.lastTs.get() < minInterval) {
        state.suppressed.incrementAndGet()
        return
    }
    if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
        val msg = message()
        if (msg == AppLog.lastMsgMap[key]) {
            state.suppressed.incrementAndGet()
        } else {
            AppLog.emitWithState(level, tag, opts, now, state, key, msg)
        }
        return
    }
    AppLog.emitWithState(level, tag, opts, now, state, key, message())
}
