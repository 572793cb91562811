/*
 * Keeps the signed-in user's identity (fields from a "me" response, with some taken from its raw
 * JSON) and member/VIP fields in one encrypted SharedPreferences file, and hands them back as an
 * immutable Snapshot. Each suspend writer moves to Dispatchers.IO and calls a private blocking
 * helper, which builds one editor, applies it once and removes keys whose incoming value is null,
 * blank or out of range. Both readNow() and the observe() flow read the same prefs, so every write
 * that changes the file is pushed to observers as a fresh Snapshot. Logging goes through a private
 * gate that reads and updates the shared per-key state in AppLog. A single instance is shared
 * through getInstance().
 */
package com.dormerex.NewTuner.data.auth

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.dormerex.NewTuner.data.remote.MeResp
import com.dormerex.NewTuner.logging.AppLog
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * ProfileStore（加密本地画像：事件驱动）
 * ------------------------------------------------------------
 *  - id_* 与 mb_* 写入遵循“服务器返回 null → remove”。
 *  - observe() 订阅时主动推送一次 readNow()，并响应 SharedPreferences 变化。
 */
class ProfileStore private constructor(context: Context) {

    /**
     * Values are as readNow() returns them: blank strings have become null, except rawJson, which
     * is returned as stored.
     */
    data class Identity(
        val uid: String?,
        val sub: String?,
        val preferredUsername: String?,
        val nickname: String?,
        val email: String?,
        val phone: String?,
        val avatarUrl: String?,
        val providerType: String?,
        val loginType: String?,
        val rawJson: String?
    )

    /**
     * A null vipLevel means nothing stored or a negative value; a null vipEndAtMs means nothing
     * stored or a value of 0 or less.
     */
    data class Member(
        val username: String?,
        val email: String?,
        val nickname: String?,
        val phone: String?,
        val avatarUrl: String?,
        val vipLevel: Int?,
        val vipEndAtMs: Long?
    )

    data class Snapshot(val identity: Identity, val member: Member)

    /** 本地存储键 */
    private object K {
        const val ID_UID = "id_uid"
        const val ID_SUB = "id_sub"
        const val ID_PREFERRED_USERNAME = "id_preferred_username"
        const val ID_NICKNAME = "id_nickname"
        const val ID_EMAIL = "id_email"
        const val ID_PHONE = "id_phone"
        const val ID_AVATAR = "id_avatar"
        const val ID_PROVIDER_TYPE = "id_provider_type"
        const val ID_LOGIN_TYPE = "id_login_type"
        const val ID_RAW_JSON = "id_raw_json"
        const val MB_USERNAME = "mb_username"
        const val MB_EMAIL = "mb_email"
        const val MB_NICKNAME = "mb_nickname"
        const val MB_PHONE = "mb_phone"
        const val MB_AVATAR = "mb_avatar"
        const val MB_VIP_LEVEL = "mb_vip_level"
        const val MB_VIP_END_MS = "mb_vip_end_ms"
    }

    /**
     * The key scheme is AES256_GCM, and both the master key and the encrypted prefs are built
     * eagerly, so any keystore or file failure surfaces from the constructor, that is, from
     * getInstance().
     */
    private val masterKey: MasterKey = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()

    /**
     * Key names are encrypted with the deterministic AES256_SIV scheme, so the same key name
     * always maps to the same stored entry and lookups work, while values use AES256_GCM.
     */
    private val prefs: SharedPreferences = EncryptedSharedPreferences.create(
        context,
        "secure_user_profile",
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
    )

    /** 私有统一日志入口：按 AppLog 配置做开关、仅一次、每 N 次、采样、突发限流、最小间隔与去重后输出 */
    private fun _log(level: AppLog.Level, tag: String, opts: AppLog.Opts, message: () -> String) {
        val cfg = AppLog.cfg
        // The checks run cheapest first, and the message lambda is not run until the dedup step,
        // so a dropped log never builds its string.
        if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled(tag, level)) return
        val now = System.currentTimeMillis()
        // Without an explicit opts.key, every call with the same tag and level shares one
        // throttling state, for example "ProfileStore:DEBUG".
        val key = opts.key ?: "$tag:${level.name}"
        val state = AppLog.states.getOrPut(key) {
            AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
        }
        opts.onceKey?.let { if (!AppLog.onceKeys.add(it)) return }
        // The counter is per key and only the calls that land on a multiple pass: with 50, calls
        // 50, 100 and so on get through. maxOf(1, it) stops a zero or negative value from causing
        // a modulo by zero.
        opts.everyNth?.let { if (state.counter.incrementAndGet() % maxOf(1, it) != 0) return }
        val sample = opts.sample ?: cfg.sampling[level]
        // The sample is a pass probability: with 0.2, a draw above 0.2 drops the call, so roughly
        // 80% are dropped. Values outside 0..1 turn sampling off.
        if (sample != null && sample in 0.0..1.0 && ThreadLocalRandom.current().nextDouble() > sample) return
        if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
            // This is a fixed window, not a sliding one. Once burstWindowMs has passed since
            // windowStart, the window restarts and the tokens refill to burstAllow.
            if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                state.windowStart.set(now)
                state.tokens.set(cfg.burstAllow)
            }
            // With burstAllow = 3, the first three calls in a window read 3, 2 and 1 and pass. The
            // fourth reads 0, and the increment puts the count back to 0 instead of letting it go
            // negative, so the refill arithmetic stays right.
            if (state.tokens.getAndDecrement() <= 0) {
                state.tokens.incrementAndGet()
                state.suppressed.incrementAndGet()
                return
            }
        }
        val minIntervalMs = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
        if (minIntervalMs > 0L && now - state.lastTs.get() < minIntervalMs) {
            state.suppressed.incrementAndGet()
            return
        }
        // Within dedupWindowMs of the last emitted message, a message identical to the last one
        // stored for this key is counted as suppressed instead of emitted.
        if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
            val msg = message()
            if (msg == AppLog.lastMsgMap[key]) {
                state.suppressed.incrementAndGet()
                return
            }
            AppLog.emitWithState(level, tag, opts, now, state, key, msg)
        } else {
            AppLog.emitWithState(level, tag, opts, now, state, key, message())
        }
    }

    /** 一次性读取本地快照 */
    fun readNow(): Snapshot {
        // Each string read turns a blank value into null, so callers only need to test for null.
        // rawJson is passed through as stored, blanks included.
        val identity = Identity(
            uid               = prefs.getString(K.ID_UID, null)?.takeIf { it.isNotBlank() },
            sub               = prefs.getString(K.ID_SUB, null)?.takeIf { it.isNotBlank() },
            preferredUsername = prefs.getString(K.ID_PREFERRED_USERNAME, null)?.takeIf { it.isNotBlank() },
            nickname          = prefs.getString(K.ID_NICKNAME, null)?.takeIf { it.isNotBlank() },
            email             = prefs.getString(K.ID_EMAIL, null)?.takeIf { it.isNotBlank() },
            phone             = prefs.getString(K.ID_PHONE, null)?.takeIf { it.isNotBlank() },
            avatarUrl         = prefs.getString(K.ID_AVATAR, null)?.takeIf { it.isNotBlank() },
            providerType      = prefs.getString(K.ID_PROVIDER_TYPE, null)?.takeIf { it.isNotBlank() },
            loginType         = prefs.getString(K.ID_LOGIN_TYPE, null)?.takeIf { it.isNotBlank() },
            rawJson           = prefs.getString(K.ID_RAW_JSON, null)
        )
        // -1 and -1L are sentinels for missing keys. A stored level of 0 is kept because of >= 0,
        // while an end time of 0 becomes null because of > 0.
        val member = Member(
            username    = prefs.getString(K.MB_USERNAME, null)?.takeIf { it.isNotBlank() },
            email       = prefs.getString(K.MB_EMAIL, null)?.takeIf { it.isNotBlank() },
            nickname    = prefs.getString(K.MB_NICKNAME, null)?.takeIf { it.isNotBlank() },
            phone       = prefs.getString(K.MB_PHONE, null)?.takeIf { it.isNotBlank() },
            avatarUrl   = prefs.getString(K.MB_AVATAR, null)?.takeIf { it.isNotBlank() },
            vipLevel    = prefs.getInt(K.MB_VIP_LEVEL, -1).takeIf { it >= 0 },
            vipEndAtMs  = prefs.getLong(K.MB_VIP_END_MS, -1L).takeIf { it > 0 }
        )

        // 调试轻量日志（DEBUG，每 50 次记录一次）
        _log(
            level = AppLog.Level.DEBUG,
            tag = TAG,
            opts = AppLog.Opts(
                null, null, null, 50, null,
                mapOf(
                    "hasId" to (identity.uid != null || identity.sub != null),
                    "hasMember" to (member.username != null || member.vipLevel != null)
                )
            )
        ) {
            "readNow(): id.uidTail=${identity.uid?.takeLast(6)} id.subTail=${identity.sub?.takeLast(6)} " +
                    "vipLevel=${member.vipLevel} vipEndAtMs=${member.vipEndAtMs}"
        }
        // Both data classes are rebuilt from prefs on every call, so a snapshot never changes
        // after it is returned.
        return Snapshot(identity, member)
    }

    /** 建议使用：返回 Flow；订阅到的同时会主动 trySend 一次 readNow()，并监听 prefs 变化 */
    fun observe(): Flow<Snapshot> = callbackFlow {
        _log(
            level = AppLog.Level.DEBUG,
            tag = TAG,
            opts = AppLog.Opts(null, null, null, null, "ProfileStore.observe")
        ) { "observe(): register SharedPreferences listener" }

        // Any key change, including one from clear(), causes a full readNow() and not a
        // single-field update. The key argument is ignored, so a multi-key apply() can emit
        // several snapshots in a row.
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            trySend(readNow())
        }
        // 首播 + 注册监听
        trySend(readNow())
        // The current value is sent before the listener is registered, so a write in between shows
        // up as an extra, newer snapshot and is not lost.
        prefs.registerOnSharedPreferenceChangeListener(listener)

        // awaitClose keeps the callbackFlow open until the collector cancels. Without it the flow
        // would end straight after the first snapshot and the listener would never be
        // unregistered.
        awaitClose {
            _log(
                level = AppLog.Level.DEBUG,
                tag = TAG,
                opts = AppLog.Opts()
            ) { "observe(): unregister SharedPreferences listener" }
            // The listener instance unregistered here is the same one registered above, so each
            // collection removes exactly its own callback.
            prefs.unregisterOnSharedPreferenceChangeListener(listener)
        }
    }

    // ===================== 公开 API =====================

    suspend fun clear() {
        // This wipes both the id_* and the mb_* keys. apply() commits in the background, and
        // observers see it through the change listener.
        withContext(Dispatchers.IO) {
            _log(
                level = AppLog.Level.INFO,
                tag = TAG,
                opts = AppLog.Opts()
            ) { "clear(): clearing profile snapshot" }
            // 清除整个快照
            prefs.edit().clear().apply()
        }
    }

    /**
     * saveIdentityFromMe（suspend 门卫）：
     * - 仅负责协程切换到 IO 线程
     * - 实际写入交给私有阻塞式 saveIdentityFromMeIo()
     */
    suspend fun saveIdentityFromMe(me: MeResp?, rawJson: String? = null) {
        // The default rawJson of null means the stored raw JSON is left as it is, because
        // putIdentity only writes it when it is non-blank.
        withContext(Dispatchers.IO) {
            saveIdentityFromMeIo(me = me, rawJson = rawJson)
        }
    }

    suspend fun mergeMember(
        username: String? = null,
        email: String? = null,
        nickname: String? = null,
        phone: String? = null,
        avatarUrl: String? = null,
        vipLevel: Int? = null,
        vipEndAtMs: Long? = null
    ) {
        // Partial update: a null argument leaves its key untouched, but a non-null blank string or
        // a vipEndAtMs of 0 or less still removes the key in the helpers.
        withContext(Dispatchers.IO) {
            mergeMemberIo(
                username = username,
                email = email,
                nickname = nickname,
                phone = phone,
                avatarUrl = avatarUrl,
                vipLevel = vipLevel,
                vipEndAtMs = vipEndAtMs
            )
        }
    }

    suspend fun saveIdentityAndMember(
        me: MeResp?,
        username: String? = null,
        email: String? = null,
        nickname: String? = null,
        phone: String? = null,
        avatarUrl: String? = null,
        vipLevel: Int? = null,
        vipEndAtMs: Long? = null,
        rawJson: String? = null
    ) {
        // Unlike mergeMember, this is a full replace of the member fields: any null member
        // argument removes its mb_* key. Identity and member writes go into one editor, so they
        // are applied together.
        withContext(Dispatchers.IO) {
            saveIdentityAndMemberIo(
                me = me,
                rawJson = rawJson,
                username = username,
                email = email,
                nickname = nickname,
                phone = phone,
                avatarUrl = avatarUrl,
                vipLevel = vipLevel,
                vipEndAtMs = vipEndAtMs
            )
        }
    }

    /** 阻塞式写入身份信息（需在 IO 线程调用） */
    private fun saveIdentityFromMeIo(me: MeResp?, rawJson: String?) {
        // One editor and one apply() make every identity field change together, so an observer
        // never sees half an update.
        val editor = prefs.edit()
        editor.putIdentity(me, rawJson)
        editor.apply()
    }

    /** 阻塞式合并会员信息：仅覆盖传入的非 null 字段（需在 IO 线程调用） */
    private fun mergeMemberIo(
        username: String?,
        email: String?,
        nickname: String?,
        phone: String?,
        avatarUrl: String?,
        vipLevel: Int?,
        vipEndAtMs: Long?
    ) {
        val editor = prefs.edit()
        if (username != null) editor.putStringFromServer(K.MB_USERNAME, username)
        if (email != null) editor.putStringFromServer(K.MB_EMAIL, email)
        if (nickname != null) editor.putStringFromServer(K.MB_NICKNAME, nickname)
        if (phone != null) editor.putStringFromServer(K.MB_PHONE, phone)
        if (avatarUrl != null) editor.putStringFromServer(K.MB_AVATAR, avatarUrl)
        if (vipLevel != null) editor.putIntFromServer(K.MB_VIP_LEVEL, vipLevel)
        if (vipEndAtMs != null) editor.putLongFromServer(K.MB_VIP_END_MS, vipEndAtMs)
        editor.apply()
    }

    /** 阻塞式同时写入身份与会员信息（需在 IO 线程调用） */
    private fun saveIdentityAndMemberIo(
        me: MeResp?,
        rawJson: String?,
        username: String?,
        email: String?,
        nickname: String?,
        phone: String?,
        avatarUrl: String?,
        vipLevel: Int?,
        vipEndAtMs: Long?
    ) {
        // Calling the helpers with nullable values is what makes this call remove the mb_* keys
        // that have no value.
        val editor = prefs.edit()
        editor.putIdentity(me, rawJson)
        editor.putStringFromServer(K.MB_USERNAME, username)
        editor.putStringFromServer(K.MB_EMAIL, email)
        editor.putStringFromServer(K.MB_NICKNAME, nickname)
        editor.putStringFromServer(K.MB_PHONE, phone)
        editor.putStringFromServer(K.MB_AVATAR, avatarUrl)
        editor.putIntFromServer(K.MB_VIP_LEVEL, vipLevel)
        editor.putLongFromServer(K.MB_VIP_END_MS, vipEndAtMs)
        editor.apply()
    }

    /** 阻塞式写入认证得到的 sub/uid（需在 IO 线程调用） */
    private fun saveSubAndUidFromAuthIo(sub: String?, uid: String?) {
        // Only id_sub and id_uid are touched. A null or blank value removes the key, and the other
        // identity fields stay as they were.
        val editor = prefs.edit()
        editor.putStringFromServer(K.ID_SUB, sub)
        editor.putStringFromServer(K.ID_UID, uid)
        editor.apply()
    }

    /**
     * 写入 /me 身份字段；email/phone/preferredUsername 缺失时回落到 rawJson 中的字段，
     * rawJson 仅在非空时覆盖。
     */
    private fun SharedPreferences.Editor.putIdentity(me: MeResp?, rawJson: String?) {
        // When there is neither a response nor raw JSON, the stored identity is left as it is. A
        // response of null with raw JSON present still removes uid, sub, nickname, avatar and the
        // type fields, and keeps only what the JSON supplies.
        if (me == null && rawJson.isNullOrBlank()) return
        // The JSON fallbacks are parsed before any write. They are only used where the response
        // field is null, so a non-null but blank response value is removed even if the JSON has a
        // usable value.
        val (rawEmail, rawPhone, rawPreferred) = extractEmailPhonePreferred(rawJson)
        putStringFromServer(K.ID_UID, me?.uid)
        putStringFromServer(K.ID_SUB, me?.sub)
        putStringFromServer(K.ID_PREFERRED_USERNAME, me?.preferred_username ?: rawPreferred)
        putStringFromServer(K.ID_NICKNAME, me?.nickName)
        putStringFromServer(K.ID_EMAIL, me?.email ?: rawEmail)
        putStringFromServer(K.ID_PHONE, me?.phone_number ?: rawPhone)
        putStringFromServer(K.ID_AVATAR, me?.avatarUrl)
        putStringFromServer(K.ID_PROVIDER_TYPE, me?.provider_type)
        putStringFromServer(K.ID_LOGIN_TYPE, me?.loginType)
        // This uses plain putString instead of putStringFromServer, so a blank rawJson never
        // removes the old raw JSON.
        if (!rawJson.isNullOrBlank()) putString(K.ID_RAW_JSON, rawJson)
    }

    /**
     * A null or blank input, or one that is not valid JSON, gives three nulls. Each field takes
     * the first alias, in the order listed, that has a non-blank value.
     */
    private fun extractEmailPhonePreferred(raw: String?): Triple<String?, String?, String?> {
        if (raw.isNullOrBlank()) return Triple(null, null, null)
        return try {
            val o = JSONObject(raw)
            val email = o.optStringCompat("email")
                ?: o.optStringCompat("mail")
                ?: o.optStringCompat("email_address")
            val phone = o.optStringCompat("phone_number")
                ?: o.optStringCompat("mobile")
                ?: o.optStringCompat("mobile_number")
                ?: o.optStringCompat("phone")
            val preferred = o.optStringCompat("preferred_username")
                ?: o.optStringCompat("username")
                ?: o.optStringCompat("user_name")
                ?: o.optStringCompat("account")
            Triple(email, phone, preferred)
        } catch (t: Throwable) {
            _log(
                level = AppLog.Level.WARN,
                tag = TAG_ID,
                opts = AppLog.Opts(
                    null, null, null, 20, null,
                    mapOf("reason" to "extractEmailPhonePreferred_failed"),
                    t
                )
            ) { "extractEmailPhonePreferred(): invalid raw JSON" }
            Triple(null, null, null)
        }
    }

    /**
     * Missing keys, JSON null and blank values all give null. Non-string values are turned into
     * text, so a numeric 42 becomes "42" and a nested object becomes its JSON text.
     */
    private fun JSONObject.optStringCompat(key: String): String? {
        if (!this.has(key)) return null
        val v = this.opt(key)
        if (v == null || v == JSONObject.NULL) return null
        if (v is String) return v.takeIf { it.isNotBlank() }
        return v.toString().takeIf { it.isNotBlank() }
    }

    suspend fun saveSubAndUidFromAuth(sub: String?, uid: String?) {
        withContext(Dispatchers.IO) {
            saveSubAndUidFromAuthIo(sub = sub, uid = uid)
        }
    }

    /**
     * 私有工具：仅当服务端明确返回“非空字符串”时才写入；否则 remove。
     * （空字符串视为占位/缺失，按 remove 处理）
     */
    private fun SharedPreferences.Editor.putStringFromServer(key: String, value: String?) {
        // isNotBlank also drops whitespace-only strings such as " ", which are removed just like
        // null. Stored strings keep their original spacing.
        val s = value?.takeIf { it.isNotBlank() }
        if (s == null) {
            remove(key)
        } else {
            putString(key, s)
        }
    }

    /**
     * 私有工具：仅当服务端明确返回“非空 Int”时才写入；否则 remove。
     * （null → remove）
     */
    private fun SharedPreferences.Editor.putIntFromServer(key: String, value: Int?) {
        // 0 and negative values are stored here, but readNow() reports any negative level as null.
        if (value == null) {
            remove(key)
        } else {
            putInt(key, value)
        }
    }

    /**
     * 私有工具：仅当服务端明确返回“非空 Long 且 > 0”时才写入；否则 remove。
     * （null/≤0 → remove）
     */
    private fun SharedPreferences.Editor.putLongFromServer(key: String, value: Long?) {
        // A null, zero or negative end time removes the key, so readNow() never sees a value of 0
        // or less here.
        if (value != null && value > 0L) {
            putLong(key, value)
        } else {
            remove(key)
        }
    }

    companion object {
        @Volatile private var INSTANCE: ProfileStore? = null
        private const val TAG = "ProfileStore"
        private const val TAG_ID = "ProfileStore.Identity"
        private const val TAG_MB = "ProfileStore.Member"
        private const val TAG_AUTH = "ProfileStore.AuthPersist"

        fun getInstance(ctx: Context): ProfileStore =
            INSTANCE ?: synchronized(this) {
                INSTANCE ?: ProfileStore(ctx.applicationContext).also { INSTANCE = it }
            }
    }
}
