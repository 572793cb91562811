/*
 * Stand-in for NewTuner's backends (CloudBaseService / CloudBaseAuthApi, UserBackendService,
 * MemberApi, legal documents), which are not reachable here. A plain in-memory HTTP server on
 * 127.0.0.1 at a free port: users, verification codes, tokens, devices, sessions, uploaded
 * avatars and uploaded log bundles live in maps.
 * No SMS or mail goes out: a sent code is read with lastCode(target), as a user reads an SMS.
 * Point the app at it with the system property newtuner.api.base = baseUrl.
 */
package com.dormerex.standin

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Base64
import java.util.UUID
import java.util.concurrent.atomic.AtomicLong

/**
 * Keeps all state in maps for the life of one instance, so nothing survives close. Handles one
 * request at a time, and nothing it issues ever expires.
 */
class StandInServer : AutoCloseable {

    class User(val uid: String, var email: String?, var phone: String?, var password: String?, var nickname: String?, var avatarUrl: String? = null)
    class Device(val uuid: String, val name: String?, val createdAt: String, val sessions: MutableList<String> = mutableListOf())
    private class Session(val uid: String, val device: String)

    private val gson = Gson()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val ids = AtomicLong(100_000)
    val users = mutableListOf<User>()
    private val codes = mutableMapOf<String, Pair<String, String>>()      // verification_id -> target, code
    private val lastCodes = mutableMapOf<String, String>()                // target -> code
    private val verifyTokens = mutableMapOf<String, String>()             // verification_token -> target
    private val access = mutableMapOf<String, Session>()
    private val refresh = mutableMapOf<String, Session>()
    private val sudo = mutableMapOf<String, String>()                     // sudo_token -> uid
    private val orders = mutableMapOf<String, String>()                   // order_no -> uid; orders are never paid here
    val devices = mutableMapOf<String, MutableMap<String, Device>>()      // uid -> uuid -> device
    val avatars = mutableMapOf<String, ByteArray>()                       // uid -> uploaded avatar bytes
    val logUploads = mutableMapOf<String, Pair<String, ByteArray>>()      // fileId -> X-Log-Filename, uploaded bundle bytes

    val baseUrl: String get() = "http://127.0.0.1:${http.address.port}/"

    init {
        http.createContext("/") { ex -> synchronized(this) { runCatching { route(ex) }.onFailure { send(ex, 500, mapOf("message" to it.toString())) } } }
        http.start()
    }

    /** The last code sent to an email or phone number (as typed by the app). */
    fun lastCode(target: String): String? = synchronized(this) { lastCodes[norm(target)] }

    override fun close() = http.stop(0)

    private fun norm(s: String?) = s?.trim()?.lowercase()?.replace(" ", "")

    private fun findUser(name: String?): User? = norm(name)?.let { n ->
        users.firstOrNull { norm(it.email) == n || norm(it.phone) == n || it.uid == n }
    }

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path.removePrefix("/")
        val m = ex.requestMethod
        val raw = ex.requestBody.readBytes()
        val body: JsonObject = runCatching {
            gson.fromJson(raw.toString(Charsets.UTF_8), JsonObject::class.java)
        }.getOrNull() ?: JsonObject()
        fun s(k: String) = body.get(k)?.takeIf { !it.isJsonNull }?.asString
        val query = ex.requestURI.query.orEmpty().split('&').mapNotNull {
            it.split('=', limit = 2).takeIf { p -> p.size == 2 }?.let { p -> p[0] to java.net.URLDecoder.decode(p[1], "UTF-8") }
        }.toMap()
        val deviceId = ex.requestHeaders.getFirst("x-device-id") ?: "unknown-device"
        val session = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.let { access[it] }
        val me = session?.let { sess -> users.firstOrNull { it.uid == sess.uid } }
        val p = path.removePrefix("auth/v1/").removePrefix("api/")

        when {
            path.endsWith("privacy.html") || path.endsWith("agreement.html") ->
                sendText(ex, "<html><body><h1>${path.substringAfterLast('/')}</h1><p>Stand-in legal text.</p></body></html>")
            p == "legal/version" -> send(ex, 200, mapOf("ok" to true, "version" to 1))
            p == "user/check" || p == "checkIfUserExist" -> send(ex, 200, mapOf("exist" to (findUser(query["username"]) != null)))
            p == "sms/send" || p == "verification" -> {
                val target = norm(s("email") ?: s("phone_number")) ?: return err(ex, 400, "invalid_argument", "missing target")
                val vid = UUID.randomUUID().toString()
                // Codes come from the shared id counter rather than a random source. The first
                // code after start is 100000 + 100001 % 900000 = 200001, and any other request
                // that draws an id moves the counter too.
                val code = (100000 + ids.incrementAndGet() % 900000).toString()
                codes[vid] = target to code
                lastCodes[target] = code
                // expires_in is reported, but no code or verification token is ever timed out
                // here. One is dropped only when it is used.
                send(ex, 200, mapOf("verification_id" to vid, "is_user" to (findUser(target) != null), "expires_in" to 600))
            }
            p == "sms/verify" -> {
                val c = codes[s("verification_id")]
                if (c == null || c.second != s("verification_code")) return err(ex, 400, "invalid_verification_code", "verification code does not match")
                codes.remove(s("verification_id"))
                val vt = "vt-" + UUID.randomUUID()
                verifyTokens[vt] = c.first
                send(ex, 200, mapOf("verification_token" to vt, "expires_in" to 600))
            }
            p == "signup" -> {
                val target = verifyTokens.remove(s("verification_token")) ?: return err(ex, 400, "invalid_argument", "verification token expired")
                if (findUser(target) != null) return err(ex, 409, "already_exists", "user already exists")
                val u = User(ids.incrementAndGet().toString(), s("email")?.let(::norm), s("phone_number")?.let(::norm), s("password"), s("name") ?: s("username"))
                users += u
                send(ex, 200, issue(u, s("device_uuid") ?: deviceId, s("device_name")))
            }
            p == "signin" -> {
                val u = findUser(s("username"))
                val byCode = s("verification_token")?.let { verifyTokens.remove(it) }
                when {
                    u == null -> err(ex, 400, "invalid_username_or_password", "invalid username or password")
                    byCode != null && (byCode == norm(u.email) || byCode == norm(u.phone)) -> send(ex, 200, issue(u, deviceId, null))
                    s("password") != null && s("password") == u.password -> send(ex, 200, issue(u, deviceId, null))
                    s("verification_token") != null -> err(ex, 400, "invalid_verification_code", "verification code invalid")
                    else -> err(ex, 400, "invalid_username_or_password", "invalid username or password")
                }
            }
            p == "token/refresh" || p == "token" -> {
                val old = refresh[s("refresh_token")] ?: return err(ex, 401, "invalid_grant", "refresh token invalid")
                val u = users.firstOrNull { it.uid == old.uid } ?: return err(ex, 401, "invalid_grant", "user gone")
                send(ex, 200, issue(u, old.device, null))
            }
            p == "auth/reset" || p == "reset" -> {
                val target = verifyTokens.remove(s("verification_token")) ?: return err(ex, 400, "invalid_argument", "verification token expired")
                val u = findUser(target) ?: return err(ex, 404, "not_found", "user not found")
                u.password = s("new_password")
                send(ex, 200, emptyMap<String, Any>())
            }
            p == "sync-user" -> send(ex, 200, mapOf("ok" to (s("access_token") in access), "uid" to access[s("access_token")]?.uid))
            // Prices are fixed values. Without a session this branch is skipped, and the request
            // falls through to the 401 reply further down.
            p == "pricing" && me != null -> send(ex, 200, mapOf("ok" to true, "yearly_current_price" to 30.0, "monthly_current_price" to 5.0, "lifetime_current_price" to 68.0))
            p.startsWith("pay/order/") && me != null -> {
                val no = p.substringAfterLast('/')
                if (orders[no] != me.uid) return send(ex, 404, mapOf("ok" to false, "message" to "order not found"))
                send(ex, 200, mapOf("ok" to true, "order" to mapOf("order_no" to no, "status" to "pending", "auto_refund" to false)))
            }
            (p == "pay/alipay/create" || p == "pay/wechat/create") && me != null -> {
                val plan = s("plan")?.takeIf { it in setOf("monthly", "yearly", "lifetime") } ?: return send(ex, 400, mapOf("ok" to false, "message" to "bad plan"))
                val no = "NT" + ids.incrementAndGet()
                orders[no] = me.uid
                send(ex, 200, if (p == "pay/alipay/create") {
                    mapOf("ok" to true, "order_no" to no, "plan" to plan, "pay_str" to "app_id=standin&out_trade_no=$no&sign=standin")
                } else {
                    mapOf("ok" to true, "order_no" to no, "plan" to plan, "wechat" to mapOf("appid" to "wxstandin", "partnerid" to "standin",
                        "prepayid" to "prepay-$no", "package" to "Sign=WXPay", "noncestr" to no, "timestamp" to "0", "sign" to "standin"))
                })
            }
            p == "logs/upload" -> {
                if (raw.isEmpty()) return send(ex, 400, mapOf("code" to 400, "message" to "日志文件为空"))
                val id = "log-" + ids.incrementAndGet()
                val name = ex.requestHeaders.getFirst("X-Log-Filename") ?: "logs.zip"
                logUploads[id] = name to raw
                send(ex, 200, mapOf("code" to 0, "message" to "ok", "data" to mapOf("fileId" to id, "cloudPath" to "logs/$id/$name")))
            }
            // WeChat and QQ sign-in always answer not bound, in the code/message error shape. The
            // status branch further down always reports bound as false.
            p == "user/wechat/login" -> err(ex, 400, "WECHAT_NOT_BOUND", "wechat not bound", code = true)
            p == "user/qq/login" -> err(ex, 400, "QQ_NOT_BOUND", "qq not bound", code = true)
            p.startsWith("avatars/") -> avatars[p.removePrefix("avatars/").substringBefore('-')]?.let { sendBytes(ex, it, "image/webp") }
                ?: err(ex, 404, "not_found", "no avatar")
            me == null -> err(ex, 401, "unauthenticated", "invalid access token")
            p == "user/sudo" -> {
                val vt = s("verification_token")?.let { verifyTokens[it] }
                if (s("password") != me.password && (vt == null || (vt != norm(me.email) && vt != norm(me.phone)))) {
                    return err(ex, 400, "invalid_password", "password incorrect")
                }
                val t = "sudo-" + UUID.randomUUID()
                sudo[t] = me.uid
                send(ex, 200, mapOf("sudo_token" to t))
            }
            p == "user/password" -> {
                if (sudo.remove(s("sudo_token")) != me.uid) return err(ex, 403, "invalid_sudo_token", "sudo token invalid")
                me.password = s("new_password")
                send(ex, 200, emptyMap<String, Any>())
            }
            p == "user/devices" -> send(ex, 200, mapOf(
                "ok" to true, "uid" to me.uid, "current_device_uuid" to session.device,
                "devices" to devices[me.uid].orEmpty().values.map { d ->
                    mapOf("device_uuid" to d.uuid, "device_name" to d.name, "platform" to "android", "created_at" to d.createdAt,
                        "sessions" to d.sessions.map { mapOf("session_id" to it, "entry" to "app", "created_at" to d.createdAt) })
                }
            ))
            p == "user/device/revoke" -> {
                val uuid = s("device_uuid")
                val d = devices[me.uid]?.remove(uuid) ?: return send(ex, 404, mapOf("ok" to false, "message" to "device not found"))
                access.values.removeIf { it.uid == me.uid && it.device == d.uuid }
                refresh.values.removeIf { it.uid == me.uid && it.device == d.uuid }
                send(ex, 200, mapOf("ok" to true))
            }
            p == "user/logout" -> {
                devices[me.uid]?.remove(session.device)
                access.values.removeIf { it === session }
                send(ex, 200, mapOf("ok" to true))
            }
            p == "user/delete-me" || (p == "user/me" && m == "DELETE") -> {
                val okPw = s("password") == me.password || sudo.remove(query["sudo_token"]) == me.uid
                if (!okPw) return send(ex, 400, mapOf("ok" to false, "message" to "密码错误"))
                users.remove(me)
                devices.remove(me.uid)
                access.values.removeIf { it.uid == me.uid }
                refresh.values.removeIf { it.uid == me.uid }
                send(ex, 200, mapOf("ok" to true))
            }
            p == "bootstrap" -> send(ex, 200, mapOf("ok" to true, "identity" to mapOf("uid" to me.uid, "provider" to "password"),
                "profile" to profile(me), "vip" to mapOf("level" to 0)))
            p == "me" -> send(ex, 200, mapOf("sub" to me.uid, "uid" to me.uid, "name" to me.nickname, "email" to me.email, "phone_number" to me.phone))
            p == "user/summary" || p == "user/refresh" -> send(ex, 200, profile(me) + mapOf("ok" to true, "uid" to me.uid, "vip_level" to 0))
            p == "user/basic/edit" -> { s("nickname")?.let { me.nickname = it }; s("email")?.let { me.email = norm(it) }; s("phone")?.let { me.phone = norm(it) }; send(ex, 200, emptyMap<String, Any>()) }
            p == "user/avatar/upload" -> {
                if (raw.isEmpty()) return send(ex, 400, mapOf("ok" to false, "message" to "头像文件为空"))
                avatars[me.uid] = raw
                me.avatarUrl = "${baseUrl}avatars/${me.uid}-${ids.incrementAndGet()}.webp"
                send(ex, 200, mapOf("ok" to true, "avatar_url" to me.avatarUrl))
            }
            p == "user/wechat/status" || p == "user/qq/status" -> send(ex, 200, mapOf("ok" to true, "bound" to false))
            else -> err(ex, 404, "not_found", "no stand-in for $m /$path")
        }
    }

    private fun profile(u: User) = mapOf("username" to (u.email ?: u.phone), "nickname" to u.nickname, "email" to u.email, "phone" to u.phone,
        "avatar_url" to u.avatarUrl)

    /** New session on the device: tokens, device entry and session id. */
    private fun issue(u: User, device: String, deviceName: String?): Map<String, Any?> {
        val payload = Base64.getUrlEncoder().withoutPadding().encodeToString("""{"sub":"${u.uid}"}""".toByteArray())
        // The token only has a JWT shape: an alg-none header and a random third part. It is never
        // verified, only looked up in the access map, and the 7200-second expires_in is never
        // enforced.
        val at = "eyJhbGciOiJub25lIn0.$payload.${UUID.randomUUID()}"
        val rt = "rt-" + UUID.randomUUID()
        val sess = Session(u.uid, device)
        access[at] = sess
        refresh[rt] = sess
        // Every device entry gets the same fixed creation time rather than the time of sign-in.
        val d = devices.getOrPut(u.uid) { mutableMapOf() }.getOrPut(device) { Device(device, deviceName ?: "Android", "2026-01-01T00:00:00Z") }
        d.sessions += "s-" + ids.incrementAndGet()
        return mapOf("token_type" to "Bearer", "access_token" to at, "refresh_token" to rt, "expires_in" to 7200, "sub" to u.uid)
    }

    /** Error body in the shape the app parses: error / error_description, or code / message. */
    private fun err(ex: HttpExchange, status: Int, error: String, desc: String, code: Boolean = false) =
        send(ex, status, if (code) mapOf("code" to error, "message" to desc) else mapOf("error" to error, "error_description" to desc))

    private fun send(ex: HttpExchange, status: Int, body: Any) {
        val bytes = gson.toJson(body).toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun sendText(ex: HttpExchange, text: String) = sendBytes(ex, text.toByteArray(), "text/html; charset=utf-8")

    private fun sendBytes(ex: HttpExchange, bytes: ByteArray, type: String) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
