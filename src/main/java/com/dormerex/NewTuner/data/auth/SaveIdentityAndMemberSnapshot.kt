/*
 * Stores the /me identity fields under id_* keys and the caller's member fields under mb_* keys in
 * one prefs edit, on the IO dispatcher. The identity values are resolved first. The raw JSON is
 * either the caller's or Gson's serialization of me. Each value takes the first non-null of
 * several MeResp fields. Missing email, phone or preferred username are filled from
 * extractEmailPhonePreferred on that JSON. An INFO record is then passed through the same gating
 * sequence as mergeMember, and it logs only presence flags, the uid tail and the VIP values. The
 * edit runs regardless of the logging outcome.
 */
package com.dormerex.NewTuner.data.auth

import androidx.core.content.edit
import com.dormerex.NewTuner.data.remote.MeResp
import com.dormerex.NewTuner.logging.AppLog
import com.google.gson.Gson
import java.util.concurrent.ConcurrentMap
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// ========================================================
// ✅ 同时写入 id_* 与 mb_*
//   - mb_* 合并更新（可空字段不覆盖）
// ========================================================
suspend fun ProfileStore.saveIdentityAndMember(
    rawJson: String?,
    me: MeResp,
    username: String?,
    email: String?,
    vipLevel: Int?,
    vipEndAtMs: Long?,
    nickname: String?,
    phone: String?,
    avatarUrl: String?
): Unit = withContext(Dispatchers.IO) {
    val gson = Gson()
    // When rawJson is null, me is serialized, so json is never null; both id_raw_json and the
    // extraction below rely on this.
    val json = rawJson ?: gson.toJson(me)

    // The elvis chain skips only nulls. An empty sub such as "" stops the chain and is kept as the
    // uid.
    val sub = me.sub ?: me.user_id ?: me.uid ?: me.user?.uid
    val idNick = me.name ?: me.nickName ?: me.user?.name
    val idAvatar = me.picture ?: me.avatarUrl ?: me.user?.avatarUrl

    val provider = me.provider_type
    val loginType = me.loginType

    var idEmail = me.email
    var idPhone = me.phone_number
    var idPreferredUsername = me.preferred_username
    // Extraction runs only when at least one of the three values is null or blank. It fills only
    // those gaps, so values read directly from me take precedence.
    if (idEmail.isNullOrBlank() || idPhone.isNullOrBlank() || idPreferredUsername.isNullOrBlank()) {
        // The result is destructured by position as email, phone and preferred username.
        val (eFromRaw, pFromRaw, uFromRaw) = extractEmailPhonePreferred(json)
        if (idEmail.isNullOrBlank()) idEmail = eFromRaw
        if (idPhone.isNullOrBlank()) idPhone = pFromRaw
        if (idPreferredUsername.isNullOrBlank()) idPreferredUsername = uFromRaw
    }

    val tag = "ProfileStore"
    val msg = "saveIdentityAndMember(): identity + member merged (server source of truth)"
    // Only the last six characters of the uid are logged; for a shorter uid takeLast returns all
    // of it. Contact fields are reduced to booleans.
    val opts = AppLog.Opts(
        extras = mapOf(
            "uidTail" to sub?.takeLast(6),
            "hasIdEmail" to !idEmail.isNullOrBlank(),
            "hasIdPhone" to !idPhone.isNullOrBlank(),
            "hasMemberUsername" to !username.isNullOrBlank(),
            "hasMemberEmail" to !email.isNullOrBlank(),
            "vipLevel" to vipLevel,
            "vipEndAtMs" to vipEndAtMs
        )
    )
    val level = AppLog.Level.INFO
    val cfg = AppLog.cfg

    // 日志：开关、once、每 N 次、采样、突发限流、最小间隔、去重
    run log@{
        // No everyNth or onceKey is set here. The state key is "ProfileStore:INFO", separate from
        // mergeMember's key, so the two never throttle each other.
        if (!(cfg.enabled && level.pri >= cfg.minLevel.pri && cfg.toggleProvider.enabled(tag, level))) return@log

        val now = System.currentTimeMillis()
        val stateKey = opts.key ?: "$tag:${level.name}"
        val states: ConcurrentMap<String, AppLog.KeyState> = AppLog.states
        val state = states[stateKey] ?: run {
            val created = AppLog.KeyState(
                tokens = AtomicInteger(cfg.burstAllow),
                windowStart = AtomicLong(now)
            )
            // putIfAbsent keeps whichever KeyState won a concurrent insert.
            states.putIfAbsent(stateKey, created) ?: created
        }

        val onceKey = opts.onceKey
        if (onceKey != null && !AppLog.onceKeys.add(onceKey)) return@log

        val everyNth = opts.everyNth
        if (everyNth != null && state.counter.incrementAndGet() % maxOf(1, everyNth) != 0) return@log

        val sample = opts.sample ?: cfg.sampling[level]
        if (sample != null && sample >= 0.0 && sample <= 1.0 &&
            ThreadLocalRandom.current().nextDouble() > sample
        ) return@log

        if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
            if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                state.windowStart.set(now)
                state.tokens.set(cfg.burstAllow)
            }
            // When tokens run out the decrement is undone and the call is counted as suppressed.
            if (state.tokens.getAndDecrement() <= 0) {
                state.tokens.incrementAndGet()
                state.suppressed.incrementAndGet()
                return@log
            }
        }

        val minIntervalMs = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
        if (minIntervalMs > 0L && now - state.lastTs.get() < minIntervalMs) {
            state.suppressed.incrementAndGet()
            return@log
        }

        // Because msg is constant, a repeat within dedupWindowMs of the last message for this key
        // is dropped.
        if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs &&
            msg == AppLog.lastMsgMap[stateKey]
        ) {
            state.suppressed.incrementAndGet()
            return@log
        }

        AppLog.emitWithState(level, tag, opts, now, state, stateKey, msg)
    }

    // The id_* and mb_* writes share one edit, which is applied as a single asynchronous
    // transaction.
    prefs.edit {
        // id 侧：一次性写
        putString("id_raw_json", json)

        putStringFromServer("id_uid", sub)
        // id_sub stores me.sub alone, while id_uid stores the fallback-resolved value, so the two
        // can differ.
        putStringFromServer("id_sub", me.sub)
        putStringFromServer("id_nickname", idNick)
        putStringFromServer("id_avatar", idAvatar)

        putStringFromServer("id_provider_type", provider)
        putStringFromServer("id_login_type", loginType)

        putStringFromServer("id_email", idEmail)
        putStringFromServer("id_phone", idPhone)
        putStringFromServer("id_preferred_username", idPreferredUsername)

        // member 侧：合并更新
        putStringFromServer("mb_username", username)
        putStringFromServer("mb_email", email)
        putStringFromServer("mb_nickname", nickname)
        putStringFromServer("mb_phone", phone)
        putStringFromServer("mb_avatar", avatarUrl)

        putIntFromServer("mb_vip_level", vipLevel)
        putLongFromServer("mb_vip_end_ms", vipEndAtMs)
    }
}
