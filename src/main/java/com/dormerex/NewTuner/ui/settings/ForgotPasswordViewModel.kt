/*
 * Runs the forgot-password screen. It checks whether an email or phone account exists, requests a
 * verification code, and passes the code and new password to a reset step. Progress is published
 * through the Compose state `ui`, and one-off toasts go through the `events` flow. The expected
 * call order is an existence check (checkIdentifier, checkEmail or checkEmailExists) that sets
 * emailExists, then sendCodeUnified, which needs emailExists to be true and stores verificationId,
 * then submitResetUnified, which needs both. Server and network failures become Chinese user
 * messages through mapServerErrorToUserMessage and mapThrowableToUserMessage, and logging goes
 * through AppLog with per-key rate limiting.
 */
package com.dormerex.NewTuner.ui.settings

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dormerex.NewTuner.core.DeviceId
import com.dormerex.NewTuner.data.remote.CloudBaseService
import com.dormerex.NewTuner.data.remote.SendCodeReq
import com.dormerex.NewTuner.logging.AppLog
import com.dormerex.NewTuner.ui.utils.ContactId
import com.dormerex.NewTuner.ui.utils.parseContactId
import com.dormerex.NewTuner.ui.utils.toCloudbasePhoneNumber
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.HttpException
import com.dormerex.NewTuner.ui.metronome.optNullableString

/**
 * AndroidViewModel supplies the Application used for DeviceId. Coroutines started in
 * viewModelScope, including the countdown and the lookups, are cancelled when the ViewModel is
 * cleared.
 */
class ForgotPasswordViewModel(app: Application) : AndroidViewModel(app) {

  // --- state & event ---
  var ui: MutableState<ForgotPwdUiState> = mutableStateOf(ForgotPwdUiState())
    /**
     * Only the reference is private to this class. The MutableState object itself is exposed, so
     * code that holds ui can still read and assign ui.value.
     */
    private set
  /**
   * Computed once at construction from the Application, and sent as the deviceId argument with
   * every verification-code request.
   */
  internal val deviceId: String = DeviceId.get(app)
  /**
   * Holds the resend countdown coroutine. Each startSendCountdown call replaces it, and
   * submitResetUnified cancels it after a reset attempt.
   */
  private var countdownJob: Job? = null
  /**
   * Holds the in-flight checkIdentifier lookup, which is cancelled when a newer lookup starts.
   */
  private var checkJob: Job? = null
  /**
   * Normalised key of the most recent checkIdentifier request. Any reply or error whose own key
   * differs from this is discarded without touching state.
   */
  private var lastCheckKey: String? = null;

  /**
   * Buffered so that toast can call trySend from non-suspending code. If the buffer is full,
   * trySend fails and that toast is dropped rather than blocking the caller.
   */
  private val _events = Channel<ForgotPwdUiEvent>(Channel.BUFFERED)
  /**
   * receiveAsFlow hands each event to one collector and does not replay it, so a toast is shown
   * once even if the screen starts collecting again.
   */
  val events = _events.receiveAsFlow()

  /**
   * Returns at once; the text reaches whoever is collecting events later.
   */
  internal fun toast(msg: String) { _events.trySend(ForgotPwdUiEvent.Toast(msg)) }

  // 取消旧倒计时，写入秒数并启动一秒一减的协程
  private fun startSendCountdown(seconds: Int) {
    // Cancelling the previous loop keeps a single writer on sendCountdown. Without it, a resend
    // during a running countdown would leave two coroutines, each counting down its own copy and
    // overwriting the other every second.
    countdownJob?.cancel()
    ui.value = ui.value.copy(sendCountdown = seconds)
    countdownJob = viewModelScope.launch {
      var left = seconds
      // With seconds = 60, the state reads 60 at once, 59 after one second, and 0 after sixty
      // iterations, when the loop ends. For zero or a negative value, the value is written once
      // and the loop body never runs.
      while (left > 0) {
        delay(1000)
        left -= 1
        ui.value = ui.value.copy(sendCountdown = left)
      }
    }
  }
  // —— JSON helpers —— //
  private fun parseObjOrNull(text: String?): JSONObject? =
    if (text.isNullOrBlank()) null else runCatching { JSONObject(text) }.getOrNull()

  /**
   * Last-resort text keyed only on the HTTP status. The 500/502/503/504 codes share one message,
   * and any other status, such as 418, gives the generic failure text with the number embedded.
   */
  private fun defaultMsgByHttp(code: Int): String = when (code) {
    400 -> "请求参数有误，请检查输入后重试"
    401 -> "认证已过期，请重新登录"
    403 -> "无权限或已被限制操作"
    404 -> "服务不存在或接口地址错误"
    409 -> "请求冲突，请稍后重试"
    429 -> "操作太频繁，请稍后再试"
    500, 502, 503, 504 -> "服务器开小差了，请稍后再试"
    501 -> "服务器暂不支持该操作"
    else -> "请求失败（HTTP ${code}）"
  }

  /** 统一把服务端错误映射成友好提示与默认 HTTP 码文案 */
  internal fun mapServerErrorToUserMessage(httpCode: Int, bodyText: String?): String {
    // The whole trimmed body is kept, not just the parsed fields, so the substring checks near the
    // end still work when the body is plain text or JSON that failed to parse.
    val raw = bodyText?.trim().orEmpty()
    // Null when the body is null, blank or not a JSON object. Every field lookup below then yields
    // null, and the method falls through to the raw-text and HTTP-code fallbacks.
    val obj = parseObjOrNull(bodyText)

    // Blank field values are treated like missing fields, so they never select a branch below.
    val code = obj?.optNullableString("code")?.takeIf { it.isNotBlank() }
    val rawMessage = obj?.optNullableString("message")?.takeIf { it.isNotBlank() }
    // sanitizeServerMessage returns null when stripping leaves nothing. In that case the
    // unsanitised, non-blank server text is kept instead.
    val message = rawMessage?.let(::sanitizeServerMessage) ?: rawMessage
    // error and error_description are read first from a nested raw object and only then from the
    // top level, so the nested value wins when both exist.
    val raw2 = obj?.optJSONObject("raw")
    val error = raw2?.optNullableString("error")?.takeIf { it.isNotBlank() }
      ?: obj?.optNullableString("error")?.takeIf { it.isNotBlank() }
    val rawDesc = raw2?.optNullableString("error_description")?.takeIf { it.isNotBlank() }
      ?: obj?.optNullableString("error_description")?.takeIf { it.isNotBlank() }
    // The description goes through the same sanitising as message; the unsanitised text is kept
    // only when sanitising empties it.
    val desc  = rawDesc?.let(::sanitizeServerMessage) ?: rawDesc

    // —— 先按服务端返回的 code 给固定提示 —— //
    val byCode = when (code) {
      // 时间/时钟问题
      "TIME_SKEW_DETECTED" ->
        "设备时间不正确，请在系统设置中开启“自动设置时间/时区”后重试"

      // 设备数量已达上限
      "TOO_MANY_DEVICES" ->
        message ?: "设备已达上限，请先在其他设备退出后再试"  // 优先展示服务端返回的提示

      // 签名/应用 ID 问题（提示用户配置或联系管理员）
      "INVALID_APP_ID" ->
        "配置错误：appId 非法，请更新 App 或联系管理员"
      "MISSING_APP_ID" ->
        "配置错误：缺少 appId，请更新 App 或联系管理员"

      else -> null
    }
    // A recognised code ends the search. The overall order of checks is: code, then OAuth-style
    // error, then description, then message, then substrings of the raw body, then the HTTP
    // status.
    if (byCode != null) return byCode

    // —— 再按 error（OAuth 风格）给提示 —— //
    val byError = when (error) {
      "invalid_username_or_password" -> "用户名或密码错误"
      "captcha_required"            -> "失败次数过多，请稍后再试"
      "password_not_set"            -> "该账号未设置密码，请使用验证码方式"
      "invalid_verification_code"   -> "验证码错误，请重新输入"
      "unimplemented"               -> "管理员未开启该能力，请联系管理员"
      "invalid_status"              -> "账号状态异常，暂时无法操作"
      // 合并 description 与 message 后再细分映射，优先取 description
      "invalid_argument" -> mapInvalidArgumentToUserMessage(
        listOfNotNull(desc, rawDesc, message, rawMessage).joinToString(" ")
      )
      else -> null
    }
    // byError is null both for unlisted errors and for invalid_argument text that
    // mapInvalidArgumentToUserMessage does not recognise. In either case the method moves on to
    // the description and message checks.
    if (byError != null) {
      // invalid_argument 映射可能仍是 null（未识别含义），继续往下走
      if (!byError.isNullOrBlank()) return byError
    }

    // —— 再按 error_description / message 内容做兼容（中英都兼容） —— //
    val desc2 = desc
    // A description with no known pattern is shown as-is after sanitising. Example: with no error
    // field, error_description "rpc error: code = InvalidArgument desc = token expired" is
    // sanitised to "token expired", which maps to the code-expired message.
    if (!desc2.isNullOrBlank()) {
      return mapInvalidArgumentToUserMessage(desc2) ?: desc2
    }

    val msg = message
    // Reached only when there is no usable description. The top-level message gets the same
    // pattern mapping and falls back to its own sanitised text.
    if (!msg.isNullOrBlank()) {
      return mapInvalidArgumentToUserMessage(msg) ?: msg
    }

    // —— 一些通用场景兜底（针对“签名校验/时间”类超短串） —— //
    if (!raw.isNullOrBlank()) {
      val r = raw.lowercase()
      // The Chinese keyword is checked on the original text, since lowercasing does not affect it.
      if (("appid" in r) && ("missing" in r || raw.contains("缺少"))) {
        return "配置错误：缺少 appId"
      }
      // "skew" alone already matches the two longer tokens, so any body containing it gets the
      // device-time message.
      if ("requireskewok" in r || "time_skew" in r || "skew" in r) {
        return "设备时间不正确，请开启自动时间后重试"
      }
      // Matches a wrong-code failure either by the exact error token or by the words verification,
      // code and invalid or wrong appearing anywhere in the body, as in "Invalid Verification
      // Code".
      if ("invalid_verification_code" in r ||
        ("verification" in r && "code" in r && ("invalid" in r || "wrong" in r)) ||
        ("invalid_argument" in r && "verification" in r && "code" in r)
      ) {
        return "验证码错误，请重新输入"
      }
    }

    // —— 最终按 HTTP 码兜底 —— //
    return defaultMsgByHttp(httpCode)
  }

  /**
   * Order matters: UnknownHostException and SocketTimeoutException are subclasses of IOException,
   * so they must be tested first or they would get the generic network text. Any other throwable
   * shows its own message when that is non-blank, and a generic failure text otherwise.
   */
  internal fun mapThrowableToUserMessage(t: Throwable): String {
    return when (t) {
      is UnknownHostException -> "网络不可用，请检查网络连接"
      is SocketTimeoutException -> "请求超时，请稍后重试"
      is IOException -> "网络异常，请稍后重试"
      else -> t.message?.takeIf { it.isNotBlank() } ?: "操作失败，请稍后重试"
    }
  }

  /**
   * Cleans server text in three passes. It unwraps a printf-style "%!(EXTRA name=value)" artefact,
   * removes any leftover EXTRA tokens, then keeps only the text after "desc =". It returns null
   * for null or blank input, and for text that becomes blank.
   */
  private fun sanitizeServerMessage(msg: String?): String? {
    if (msg.isNullOrBlank()) return null
    var s = msg.trim()

    // Fix common placeholder format issues.
    // e.g. "%!(EXTRA string=...)"
    Regex("""%!\(EXTRA\s+[^=]+=([^)]*)\)""").find(s)?.let { m ->
      val inner = m.groupValues.getOrNull(1)?.trim().orEmpty()
      // Only the first EXTRA match is unwrapped; later ones are removed by the next pass. Example:
      // "failed %!(EXTRA string=quota)" becomes "failed quota". If the inner part looks like a
      // gRPC error, such as "rpc error: code = 3 desc = bad input", the whole string is replaced
      // by it, so the desc step below can extract "bad input".
      if (inner.isNotBlank()) {
        s = if (inner.contains("rpc error", ignoreCase = true) ||
          inner.contains("desc =", ignoreCase = true) ||
          inner.contains("code =", ignoreCase = true)
        ) {
          inner
        } else {
          s.replace(m.value, inner).trim()
        }
      }
    }

    // Remove obvious placeholder tokens.
    s = s.replace(Regex("""%!\(EXTRA[^)]*\)"""), "").trim()

    // Strip "rpc error: ..." prefixes, keep the human part.
    val descKey = "desc ="
    // The search ignores case and uses the first "desc =". Everything after it becomes the
    // message, unless that tail is blank, in which case the prefixed text is kept.
    val idx = s.indexOf(descKey, ignoreCase = true)
    if (idx >= 0) {
      val tail = s.substring(idx + descKey.length).trim()
      if (tail.isNotBlank()) s = tail
    }

    // A message made only of placeholder tokens ends up blank and is reported as null.
    return s.takeIf { it.isNotBlank() }
  }

  /** 针对 invalid_argument 的常见描述做细分映射 */
  private fun mapInvalidArgumentToUserMessage(desc: String?): String? {
    // Order matters. Text such as "verification code token expired" gets the expiry message
    // because that check runs first. "verification code expired", which lacks the word token and
    // the Chinese expiry word, gets the wrong-code message instead.
    if (desc.isNullOrBlank()) return null
    val d = desc.trim()
    // Lowercased once for the English substring tests; the Chinese keywords are checked on the
    // trimmed original.
    val dl = d.lowercase()

    // token/验证码过期类
    if ("token expires" in dl || "token expired" in dl || "expires" in dl && "token" in dl ||
      "expired" in dl && "token" in dl || d.contains("过期")
    ) {
      return "验证码已过期，请重新获取"
    }

    // 验证码类
    if (("verification" in dl && "code" in dl) || d.contains("验证码")) {
      // Matches either the two English words anywhere in the text, in any order, or the Chinese
      // word for verification code.
      return "验证码错误，请重新输入"
    }

    // password 长度/强度
    if ("password" in dl) {
      // Reached only when the text mentions password. Any mention of "length" qualifies, so
      // "password length must be 8" maps to the length message. Password text matching neither
      // rule falls through and returns null.
      if ("too short" in dl || "length" in dl) return "密码长度不符合要求"
      if ("weak" in dl) return "密码强度太弱，请换一个更复杂的密码"
    }

    return null // 未识别，返回 null 让上游走通用回退
  }

    /**
     * Looks up whether the trimmed input is a registered account, with no format check. It uses
     * loading as its busy flag. Blank input clears loading, emailExists and error at once and
     * makes no request. Every failure path shows a toast and leaves emailExists null.
     */
    fun checkEmail(email: String) {
        val e = email.trim()
        if (e.isEmpty()) {
            ui.value = ui.value.copy(loading = false, emailExists = null, error = null)
            return
        }
        viewModelScope.launch {
            // 日志按开关、级别、采样、突发限额、最小间隔与去重规则决定是否输出
            run {
                val level = AppLog.Level.DEBUG
                val opts = AppLog.Opts()
                val cfg = AppLog.cfg
                // The first gate checks the global switch, the minimum level and the per-tag
                // toggle. With no explicit key in opts, the key is the tag plus the level name, so
                // all DEBUG entries from this class share one limiter state.
                if (cfg.enabled && level.pri >= cfg.minLevel.pri && cfg.toggleProvider.enabled("ForgotPwdVM", level)) {
                    val now = System.currentTimeMillis()
                    val key = opts.key ?: "ForgotPwdVM:${level.name}"
                    // getOrPut creates the state, with a full token bucket, only on the first call
                    // for this key. Later calls reuse its counters, tokens and timestamps.
                    val state = AppLog.states.getOrPut(key) {
                        AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
                    }
                    val onceKey = opts.onceKey
                    // A onceKey that is already in the set means this entry was logged before, so
                    // it is skipped.
                    if (onceKey != null && !AppLog.onceKeys.add(onceKey)) return@run
                    val everyNth = opts.everyNth
                    // maxOf(1, …) guards against a zero or negative setting. With everyNth = 5,
                    // the shared counter lets calls 5, 10 and 15 through and drops the rest.
                    if (everyNth != null && state.counter.incrementAndGet() % maxOf(1, everyNth) != 0) return@run
                    val sample = opts.sample ?: cfg.sampling[level]
                    // A sample outside 0..1 turns sampling off. With sample = 0.25, a call is
                    // dropped whenever the random draw exceeds 0.25, so about a quarter get
                    // through.
                    if (sample != null && sample >= 0.0 && sample <= 1.0 && ThreadLocalRandom.current().nextDouble() > sample) return@run
                    // Token bucket per key. With burstAllow = 3 and burstWindowMs = 1000, calls at
                    // t = 0, 10 and 20 ms use up the tokens. A fourth call at 30 ms finds 0: the
                    // decrement to -1 is undone and the call is counted as suppressed. The first
                    // call at or after t = 1000 refills the bucket to 3.
                    if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                        if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                            state.windowStart.set(now)
                            state.tokens.set(cfg.burstAllow)
                        }
                        // getAndDecrement takes a token atomically when one is available. The
                        // matching incrementAndGet on the empty path keeps the count from drifting
                        // below zero.
                        if (state.tokens.getAndDecrement() <= 0) {
                            state.tokens.incrementAndGet()
                            state.suppressed.incrementAndGet()
                            return@run
                        }
                    }
                    val minInterval = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
                    // Too soon after the last emitted entry for this key, so the entry is counted
                    // as suppressed and not emitted.
                    if (minInterval > 0L && now - state.lastTs.get() < minInterval) {
                        state.suppressed.incrementAndGet()
                    } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
                        val msg = "fp.e1/in"
                        // Within the dedup window an entry is dropped only when its text equals
                        // the last text recorded for this key; different text is still emitted.
                        if (msg == AppLog.lastMsgMap[key]) {
                            state.suppressed.incrementAndGet()
                        } else {
                            AppLog.emitWithState(level, "ForgotPwdVM", opts, now, state, key, msg)
                        }
                    } else {
                        AppLog.emitWithState(level, "ForgotPwdVM", opts, now, state, key, "fp.e1/in")
                    }
                }
            }
            try {
                // loading is raised before the suspending call so the screen can show progress.
                // The success branch and both catch branches lower it again.
                ui.value = ui.value.copy(loading = true, error = null)
                // Suspends on the network call. The exist flag of the result is stored in
                // emailExists and decides whether the not-registered toast is shown.
                val res = CloudBaseService.member.checkIfUserExist(e)
                ui.value = ui.value.copy(loading = false, emailExists = res.exist, error = null)
                run {
                    val level = AppLog.Level.INFO
                    val opts = AppLog.Opts()
                    val cfg = AppLog.cfg
                    if (cfg.enabled && level.pri >= cfg.minLevel.pri && cfg.toggleProvider.enabled("ForgotPwdVM", level)) {
                        val now = System.currentTimeMillis()
                        val key = opts.key ?: "ForgotPwdVM:${level.name}"
                        val state = AppLog.states.getOrPut(key) {
                            AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
                        }
                        val onceKey = opts.onceKey
                        if (onceKey != null && !AppLog.onceKeys.add(onceKey)) return@run
                        val everyNth = opts.everyNth
                        if (everyNth != null && state.counter.incrementAndGet() % maxOf(1, everyNth) != 0) return@run
                        val sample = opts.sample ?: cfg.sampling[level]
                        if (sample != null && sample >= 0.0 && sample <= 1.0 && ThreadLocalRandom.current().nextDouble() > sample) return@run
                        if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                            if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                                state.windowStart.set(now)
                                state.tokens.set(cfg.burstAllow)
                            }
                            if (state.tokens.getAndDecrement() <= 0) {
                                state.tokens.incrementAndGet()
                                state.suppressed.incrementAndGet()
                                return@run
                            }
                        }
                        val minInterval = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
                        if (minInterval > 0L && now - state.lastTs.get() < minInterval) {
                            state.suppressed.incrementAndGet()
                        } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
                            // The logged text carries only 1 or 0 for the exists flag, never the
                            // queried input.
                            val msg = "fp.e1/ok e:${if (res.exist) 1 else 0}"
                            if (msg == AppLog.lastMsgMap[key]) {
                                state.suppressed.incrementAndGet()
                            } else {
                                AppLog.emitWithState(level, "ForgotPwdVM", opts, now, state, key, msg)
                            }
                        } else {
                            AppLog.emitWithState(level, "ForgotPwdVM", opts, now, state, key,
                                "fp.e1/ok e:${if (res.exist) 1 else 0}")
                        }
                    }
                }
                if (!res.exist) {
                    toast("该账号未注册，无法找回")
                }
            } catch (ex: HttpException) {
                // Reading the error body can throw or return null. runCatching turns both into a
                // null body, which mapServerErrorToUserMessage handles by falling back to the HTTP
                // status.
                val body = runCatching { ex.response()?.errorBody()?.string() }.getOrNull()
                val msg = mapServerErrorToUserMessage(ex.code(), body)
                toast(msg)
                // A failure leaves emailExists null, so sendCodeUnified and submitResetUnified,
                // which need true, stay blocked.
                ui.value = ui.value.copy(loading = false, emailExists = null, error = null)
                run {
                    // The explicit key fp.e1.err gives error entries their own limiter state,
                    // separate from the DEBUG and INFO entries above. The exception travels in
                    // opts.
                    val opts = AppLog.Opts(key = "fp.e1.err", throwable = ex)
                    val level = AppLog.Level.ERROR
                    val cfg = AppLog.cfg
                    if (cfg.enabled && level.pri >= cfg.minLevel.pri && cfg.toggleProvider.enabled("ForgotPwdVM", level)) {
                        val now = System.currentTimeMillis()
                        val key = opts.key ?: "ForgotPwdVM:${level.name}"
                        val state = AppLog.states.getOrPut(key) {
                            AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
                        }
                        val onceKey = opts.onceKey
                        if (onceKey != null && !AppLog.onceKeys.add(onceKey)) return@run
                        val everyNth = opts.everyNth
                        if (everyNth != null && state.counter.incrementAndGet() % maxOf(1, everyNth) != 0) return@run
                        val sample = opts.sample ?: cfg.sampling[level]
                        if (sample != null && sample >= 0.0 && sample <= 1.0 && ThreadLocalRandom.current().nextDouble() > sample) return@run
                        if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                            if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                                state.windowStart.set(now)
                                state.tokens.set(cfg.burstAllow)
                            }
                            if (state.tokens.getAndDecrement() <= 0) {
                                state.tokens.incrementAndGet()
                                state.suppressed.incrementAndGet()
                                return@run
                            }
                        }
                        val minInterval = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
                        if (minInterval > 0L && now - state.lastTs.get() < minInterval) {
                            state.suppressed.incrementAndGet()
                        } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
                            if ("fp.e1/err" == AppLog.lastMsgMap[key]) {
                                state.suppressed.incrementAndGet()
                            } else {
                                AppLog.emitWithState(level, "ForgotPwdVM", opts, now, state, key, "fp.e1/err")
                            }
                        } else {
                            AppLog.emitWithState(level, "ForgotPwdVM", opts, now, state, key, "fp.e1/err")
                        }
                    }
                }
            } catch (ex: Throwable) {
                // Handles everything that is not an HttpException, including IO failures, through
                // the network-aware mapping.
                val msg = mapThrowableToUserMessage(ex)
                toast(msg)
                ui.value = ui.value.copy(loading = false, emailExists = null, error = null)
                run {
                    val opts = AppLog.Opts(key = "fp.e1.err", throwable = ex)
                    val level = AppLog.Level.ERROR
                    val cfg = AppLog.cfg
                    if (cfg.enabled && level.pri >= cfg.minLevel.pri && cfg.toggleProvider.enabled("ForgotPwdVM", level)) {
                        val now = System.currentTimeMillis()
                        val key = opts.key ?: "ForgotPwdVM:${level.name}"
                        val state = AppLog.states.getOrPut(key) {
                            AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
                        }
                        val onceKey = opts.onceKey
                        if (onceKey != null && !AppLog.onceKeys.add(onceKey)) return@run
                        val everyNth = opts.everyNth
                        if (everyNth != null && state.counter.incrementAndGet() % maxOf(1, everyNth) != 0) return@run
                        val sample = opts.sample ?: cfg.sampling[level]
                        if (sample != null && sample >= 0.0 && sample <= 1.0 && ThreadLocalRandom.current().nextDouble() > sample) return@run
                        if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                            if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                                state.windowStart.set(now)
                                state.tokens.set(cfg.burstAllow)
                            }
                            if (state.tokens.getAndDecrement() <= 0) {
                                state.tokens.incrementAndGet()
                                state.suppressed.incrementAndGet()
                                return@run
                            }
                        }
                        val minInterval = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
                        if (minInterval > 0L && now - state.lastTs.get() < minInterval) {
                            state.suppressed.incrementAndGet()
                        } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
                            if ("fp.e1/err" == AppLog.lastMsgMap[key]) {
                                state.suppressed.incrementAndGet()
                            } else {
                                AppLog.emitWithState(level, "ForgotPwdVM", opts, now, state, key, "fp.e1/err")
                            }
                        } else {
                            AppLog.emitWithState(level, "ForgotPwdVM", opts, now, state, key, "fp.e1/err")
                        }
                    }
                }
            }
        }


    }

    /** 校验①：邮箱是否注册 */
    fun checkEmailExists(email: String) {
        val e = email.trim()
        // The format check is minimal: any non-empty text containing "@" passes, so "a@" is sent
        // to the server, while a phone number is rejected here.
        if (e.isEmpty() || !e.contains("@")) {
            toast("请输入正确的邮箱格式")
            ui.value = ui.value.copy(emailExists = null)
            // Logged with its own key and a minimum-interval option of 1000 ms.
            viewModelScope.launch {
                AppLog.w("ForgotPwdVM", AppLog.Opts(key = "fp.e1/fmt", minIntervalMs = 1000L)) { "email invalid format" }
            }
            return
        }
        viewModelScope.launch {
            // emailExists is cleared before the request, so the previous answer is not shown while
            // this one is pending.
            ui.value = ui.value.copy(loading = true, emailExists = null)
            try {
                // Every failure leaves emailExists null.
                val found = CloudBaseService.member.checkIfUserExist(e).exist
                ui.value = ui.value.copy(loading = false, emailExists = found)
            } catch (e: HttpException) {
                // Inside this catch, e is the HttpException, which shadows the trimmed email of
                // the same name.
                val code = e.code()
                val body = runCatching { e.response()?.errorBody()?.string() }.getOrNull()
                val msg = mapServerErrorToUserMessage(code, body)
                toast(msg)
                ui.value = ui.value.copy(loading = false, emailExists = null)
                AppLog.e("ForgotPwdVM", AppLog.Opts(key = "fp.e1/http", minIntervalMs = 1000L, throwable = e)) { "findByEmail http=$code" }
            } catch (t: Throwable) {
                // The same network-aware mapping as the other lookups; the state reset below
                // clears both the busy flag and the answer.
                toast(mapThrowableToUserMessage(t))
                ui.value = ui.value.copy(loading = false, emailExists = null)
                // This catch names its exception t, so e here is still the trimmed email. The
                // onceKey is therefore built from the lowercased address, not from the error.
                AppLog.e(
                    "ForgotPwdVM",
                    AppLog.Opts(
                        onceKey = "fp.e1/once:${e.lowercase()}",   // 避免同一邮箱刷屏
                        minIntervalMs = 1500L,                     // 输入抖动也限流
                        throwable = t
                    )
                ) { "findByEmail threw" }
            }
        }
    }

    /** 校验②：发送验证码（USER） */
    fun sendCodeUnified(email: String, captchaOk: Boolean, captchaToken: String?) {
        // The caller's captcha result is checked first, before any state is read or request made.
        if (!captchaOk) {
            toast("请先完成图形验证码")
            ui.value = ui.value.copy()
            log(AppLog.Level.WARN, AppLog.Opts()) { "fp.e2/x1" }
            return
        }
        val exists = ui.value.emailExists
        // Null, meaning unchecked or a failed check, is rejected just like false. Only a lookup
        // that returned exist = true lets a code be sent.
        if (exists != true) {
            toast("该账号未注册，无法找回密码")
            ui.value = ui.value.copy()
            log(AppLog.Level.WARN, AppLog.Opts()) { "fp.e2/x2" }
            return
        }
        viewModelScope.launch {
            // Logged inside the coroutine, after both guards have passed.
            log(AppLog.Level.DEBUG, AppLog.Opts()) { "fp.e2/in" }
            try {
                ui.value = ui.value.copy(loading = true)
                // The input is parsed again here. A phone number is sent as phone_number in the
                // form produced by toCloudbasePhoneNumber. Anything else, including input that
                // parseContactId cannot read, is sent as email. deviceId and the captcha token are
                // passed as separate arguments.
                val resp = CloudBaseService.member.sendVerification(
                    body = parseContactId(email.trim()).let { if (it is ContactId.Phone) SendCodeReq(phone_number = toCloudbasePhoneNumber(it.e164), target = "USER") else SendCodeReq(email = email.trim(), target = "USER") },
                    deviceId = deviceId,
                    captchaToken = captchaToken
                )
                // Only an explicit false stops here. A null is_user is treated as success, and the
                // flow goes on to store the verification id.
                if (resp.is_user == false) {
                    toast("该账号未注册，无法发送验证码")
                    ui.value = ui.value.copy(loading = false)
                    log(AppLog.Level.WARN, AppLog.Opts()) { "fp.e2/x3" }
                    return@launch
                }
                // verificationId is what submitResetUnified needs later; a new send overwrites any
                // earlier id.
                ui.value = ui.value.copy(
                    loading = false,
                    verificationId = resp.verification_id
                )
                log(AppLog.Level.INFO, AppLog.Opts()) { "fp.e2/ok" }
                // The 60-second countdown starts only after a successful send, not on any failure
                // path.
                startSendCountdown(60)
            } catch (e: HttpException) {
                val bodyText = runCatching { e.response()?.errorBody()?.string() }.getOrNull()
                toast(mapServerErrorToUserMessage(e.code(), bodyText))
                ui.value = ui.value.copy(loading = false)
                // Both failure branches share the key fp.e2.err, so they draw from one limiter
                // state.
                log(AppLog.Level.ERROR, AppLog.Opts(key = "fp.e2.err", throwable = e)) { "fp.e2/err" }
            } catch (t: Throwable) {
                toast(mapThrowableToUserMessage(t))
                ui.value = ui.value.copy(loading = false)
                log(AppLog.Level.ERROR, AppLog.Opts(key = "fp.e2.err", throwable = t)) { "fp.e2/err" }
            }
        }
    }

    /** 按 AppLog 配置做开关、once、每 N 次、采样、突发限流、最小间隔与去重后输出日志 */
    private fun log(level: AppLog.Level, opts: AppLog.Opts, msg: () -> String) {
        val cfg = AppLog.cfg
        // The message lambda is not evaluated on this or any later rejection path. It is built
        // only when an entry is about to be emitted or compared for dedup.
        if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled(TAG, level)) return
        val now = System.currentTimeMillis()
        // Without an explicit key, all calls at one level share the key TAG plus level name, and
        // with it one set of counters.
        val key = opts.key ?: "$TAG:${level.name}"
        val state = AppLog.states.getOrPut(key) {
            AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
        }
        val onceKey = opts.onceKey
        // Checked before everyNth and the token bucket, so a repeated onceKey never consumes a
        // counter step or a token.
        if (onceKey != null && !AppLog.onceKeys.add(onceKey)) return
        val everyNth = opts.everyNth
        // The counter only advances when everyNth is set, so keys without it keep a counter of
        // zero.
        if (everyNth != null && state.counter.incrementAndGet() % maxOf(1, everyNth) != 0) return
        val sample = opts.sample ?: cfg.sampling[level]
        if (sample != null && sample >= 0.0 && sample <= 1.0 &&
            ThreadLocalRandom.current().nextDouble() > sample
        ) return
        if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
            // A window that has expired refills the bucket before the token is taken, so the first
            // call after the window always gets a token.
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
        val minIntervalMs = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
        // Measured from the key's last emitted timestamp; suppressed calls do not move it.
        if (minIntervalMs > 0L && now - state.lastTs.get() < minIntervalMs) {
            state.suppressed.incrementAndGet()
            return
        }
        // Dedup applies only within dedupWindowMs of the key's lastMsgTs. Outside that window the
        // text is emitted without comparison.
        if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
            val text = msg()
            if (text == AppLog.lastMsgMap[key]) {
                state.suppressed.incrementAndGet()
                return
            }
            AppLog.emitWithState(level, TAG, opts, now, state, key, text)
            return
        }
        AppLog.emitWithState(level, TAG, opts, now, state, key, msg())
    }

    /**
     * input：用户在输入框里输入的邮箱或手机号
     * 业务：调用后端查询该账号是否已注册，结果写入 ui.userExists；未注册时 Toast 提示“该账号未注册，无法找回”
     * 已被更新输入取代的查询结果会被丢弃
     */
    fun checkIdentifier(text: String) {
        val s = text.trim()
        if (s.isEmpty()) {
            // Blank input also resets the busy flag, but it does not cancel checkJob or change
            // lastCheckKey, so a reply already in flight can still write its result.
            ui.value = ui.value.copy(emailChecking = false, emailExists = null, error = null)
            return
        }
        val id = parseContactId(s)
        // parseContactId returns null for text that is neither a recognised email nor a phone
        // number. The user gets a format toast and the previous existence answer is cleared.
        if (id == null) {
            toast("请输入正确的邮箱或手机号")
            ui.value = ui.value.copy(emailChecking = false, emailExists = null, error = null)
            return
        }

        val queryKey = when (id) {
            is ContactId.Email -> id.value.lowercase()
            is ContactId.Phone -> toCloudbasePhoneNumber(id.e164)
        }
        // Set before the request starts, so every reply, success or error, can tell whether a
        // newer call has replaced it.
        lastCheckKey = queryKey

        // Cancelling the previous job stops an in-flight lookup at its next suspension point. The
        // lastCheckKey comparisons below also drop a reply that gets past cancellation.
        checkJob?.cancel()
        checkJob = viewModelScope.launch {
            run logIn@{
                val level = AppLog.Level.DEBUG
                val opts = AppLog.Opts()
                val cfg = AppLog.cfg
                if (cfg.enabled && level.pri >= cfg.minLevel.pri && cfg.toggleProvider.enabled("ForgotPwdVM", level)) {
                    val now = System.currentTimeMillis()
                    val key = opts.key ?: "ForgotPwdVM:" + level.name
                    val state = AppLog.states.getOrPut(key) {
                        AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
                    }
                    // onceKey and everyNth are checked through let with labelled returns; the
                    // effect matches the other copies of this gate sequence.
                    opts.onceKey?.let { if (!AppLog.onceKeys.add(it)) return@logIn }
                    opts.everyNth?.let { if (state.counter.incrementAndGet() % maxOf(1, it) != 0) return@logIn }
                    val sample = opts.sample ?: cfg.sampling[level]
                    if (sample != null && sample >= 0.0 && sample <= 1.0 &&
                        ThreadLocalRandom.current().nextDouble() > sample
                    ) return@logIn
                    if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                        if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                            state.windowStart.set(now)
                            state.tokens.set(cfg.burstAllow)
                        }
                        if (state.tokens.getAndDecrement() <= 0) {
                            state.tokens.incrementAndGet()
                            state.suppressed.incrementAndGet()
                            return@logIn
                        }
                    }
                    val minIntervalMs = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
                    if (minIntervalMs > 0L && now - state.lastTs.get() < minIntervalMs) {
                        state.suppressed.incrementAndGet()
                    } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
                        val msg = "fp.a1/in"
                        if (msg == AppLog.lastMsgMap[key]) {
                            state.suppressed.incrementAndGet()
                        } else {
                            AppLog.emitWithState(level, "ForgotPwdVM", opts, now, state, key, msg)
                        }
                    } else {
                        AppLog.emitWithState(level, "ForgotPwdVM", opts, now, state, key, "fp.a1/in")
                    }
                }
            }

            try {
                // emailChecking, not loading, is this method's busy flag. emailExists keeps its
                // old value until the reply arrives.
                ui.value = ui.value.copy(
                    emailChecking = true,
                    error = null
                )

                val resp = CloudBaseService.member.checkIfUserExist(queryKey)
                if (lastCheckKey != queryKey) return@launch

                ui.value = ui.value.copy(
                    emailChecking = false,
                    emailExists = resp.exist,
                    error = null
                )

                // 采样日志仅统计，不包含 PII
                run logOk@{
                    // Extras carry only the identifier type, e or p, and the exists flag as 1 or
                    // 0, under the key fp.a1.ok.
                    val opts = AppLog.Opts(
                        key = "fp.a1.ok",
                        extras = mapOf(
                            "tp" to (when (id) {
                                is ContactId.Email -> "e"
                                is ContactId.Phone -> "p"
                            }),
                            "e" to (if (resp.exist) 1 else 0)
                        )
                    )
                    val level = AppLog.Level.INFO
                    val cfg = AppLog.cfg
                    if (cfg.enabled && level.pri >= cfg.minLevel.pri && cfg.toggleProvider.enabled("ForgotPwdVM", level)) {
                        val now = System.currentTimeMillis()
                        val key = opts.key ?: "ForgotPwdVM:" + level.name
                        val state = AppLog.states.getOrPut(key) {
                            AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
                        }
                        opts.onceKey?.let { if (!AppLog.onceKeys.add(it)) return@logOk }
                        opts.everyNth?.let { if (state.counter.incrementAndGet() % maxOf(1, it) != 0) return@logOk }
                        val sample = opts.sample ?: cfg.sampling[level]
                        if (sample != null && sample >= 0.0 && sample <= 1.0 &&
                            ThreadLocalRandom.current().nextDouble() > sample
                        ) return@logOk
                        if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                            if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                                state.windowStart.set(now)
                                state.tokens.set(cfg.burstAllow)
                            }
                            if (state.tokens.getAndDecrement() <= 0) {
                                state.tokens.incrementAndGet()
                                state.suppressed.incrementAndGet()
                                return@logOk
                            }
                        }
                        val minIntervalMs = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
                        if (minIntervalMs > 0L && now - state.lastTs.get() < minIntervalMs) {
                            state.suppressed.incrementAndGet()
                        } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
                            if ("fp.a1/ok" == AppLog.lastMsgMap[key]) {
                                state.suppressed.incrementAndGet()
                            } else {
                                AppLog.emitWithState(level, "ForgotPwdVM", opts, now, state, key, "fp.a1/ok")
                            }
                        } else {
                            AppLog.emitWithState(level, "ForgotPwdVM", opts, now, state, key, "fp.a1/ok")
                        }
                    }
                }

                // The toast comes after the state update, so emailExists is already false when the
                // user sees it.
                if (!resp.exist) toast("该账号未注册，无法找回")

            } catch (e: HttpException) {
                // A stale error is ignored entirely: no toast, no state change and no log.
                if (lastCheckKey != queryKey) return@launch
                val errText = runCatching { e.response()?.errorBody()?.string() }.getOrNull()
                // Server errors go through the same body mapping as the other flows; the state
                // reset below leaves emailExists null.
                val msg = mapServerErrorToUserMessage(e.code(), errText)
                toast(msg)
                ui.value = ui.value.copy(emailChecking = false, emailExists = null, error = null)
                run logHttpErr@{
                    val opts = AppLog.Opts(key = "fp.a1.err", throwable = e)
                    val level = AppLog.Level.ERROR
                    val cfg = AppLog.cfg
                    if (cfg.enabled && level.pri >= cfg.minLevel.pri && cfg.toggleProvider.enabled("ForgotPwdVM", level)) {
                        val now = System.currentTimeMillis()
                        val key = opts.key ?: "ForgotPwdVM:" + level.name
                        val state = AppLog.states.getOrPut(key) {
                            AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
                        }
                        opts.onceKey?.let { if (!AppLog.onceKeys.add(it)) return@logHttpErr }
                        opts.everyNth?.let { if (state.counter.incrementAndGet() % maxOf(1, it) != 0) return@logHttpErr }
                        val sample = opts.sample ?: cfg.sampling[level]
                        if (sample != null && sample >= 0.0 && sample <= 1.0 &&
                            ThreadLocalRandom.current().nextDouble() > sample
                        ) return@logHttpErr
                        if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                            if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                                state.windowStart.set(now)
                                state.tokens.set(cfg.burstAllow)
                            }
                            if (state.tokens.getAndDecrement() <= 0) {
                                state.tokens.incrementAndGet()
                                state.suppressed.incrementAndGet()
                                return@logHttpErr
                            }
                        }
                        val minIntervalMs = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
                        if (minIntervalMs > 0L && now - state.lastTs.get() < minIntervalMs) {
                            state.suppressed.incrementAndGet()
                        } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
                            if ("fp.a1/err" == AppLog.lastMsgMap[key]) {
                                state.suppressed.incrementAndGet()
                            } else {
                                AppLog.emitWithState(level, "ForgotPwdVM", opts, now, state, key, "fp.a1/err")
                            }
                        } else {
                            AppLog.emitWithState(level, "ForgotPwdVM", opts, now, state, key, "fp.a1/err")
                        }
                    }
                }
            } catch (e: Throwable) {
                // Rethrown so that cancellation of checkJob by a newer call, or of viewModelScope,
                // is not treated as a lookup failure. If the same key is typed twice, the stale
                // check below would not catch it.
                if (e is CancellationException) throw e
                if (lastCheckKey != queryKey) return@launch
                toast(mapThrowableToUserMessage(e))
                // Clears the busy flag and the answer, matching the HttpException branch.
                ui.value = ui.value.copy(emailChecking = false, emailExists = null, error = null)
                run logErr@{
                    val opts = AppLog.Opts(key = "fp.a1.err", throwable = e)
                    val level = AppLog.Level.ERROR
                    val cfg = AppLog.cfg
                    if (cfg.enabled && level.pri >= cfg.minLevel.pri && cfg.toggleProvider.enabled("ForgotPwdVM", level)) {
                        val now = System.currentTimeMillis()
                        val key = opts.key ?: "ForgotPwdVM:" + level.name
                        val state = AppLog.states.getOrPut(key) {
                            AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
                        }
                        opts.onceKey?.let { if (!AppLog.onceKeys.add(it)) return@logErr }
                        opts.everyNth?.let { if (state.counter.incrementAndGet() % maxOf(1, it) != 0) return@logErr }
                        val sample = opts.sample ?: cfg.sampling[level]
                        if (sample != null && sample >= 0.0 && sample <= 1.0 &&
                            ThreadLocalRandom.current().nextDouble() > sample
                        ) return@logErr
                        if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                            if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                                state.windowStart.set(now)
                                state.tokens.set(cfg.burstAllow)
                            }
                            if (state.tokens.getAndDecrement() <= 0) {
                                state.tokens.incrementAndGet()
                                state.suppressed.incrementAndGet()
                                return@logErr
                            }
                        }
                        val minIntervalMs = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
                        if (minIntervalMs > 0L && now - state.lastTs.get() < minIntervalMs) {
                            state.suppressed.incrementAndGet()
                        } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
                            if ("fp.a1/err" == AppLog.lastMsgMap[key]) {
                                state.suppressed.incrementAndGet()
                            } else {
                                AppLog.emitWithState(level, "ForgotPwdVM", opts, now, state, key, "fp.a1/err")
                            }
                        } else {
                            AppLog.emitWithState(level, "ForgotPwdVM", opts, now, state, key, "fp.a1/err")
                        }
                    }
                }
            }
        }
    }

    /**
     * Three guards run in order before any work: a verificationId from sendCodeUnified,
     * emailExists equal to true, and an identifier that parseContactId accepts. Each failed guard
     * shows a toast, clears error, logs a warning tag and returns without launching.
     */
    fun submitResetUnified(identifier: String, code: String, newPassword: String) {
        val vid = ui.value.verificationId ?: run {
            toast("请先发送验证码")
            ui.value = ui.value.copy(error = null)
            AppLog.w("ForgotPwdVM") { "fp.a3/x1" }
            return
        }
        // Checked even though a verificationId already exists, because a later lookup can reset
        // emailExists to null or false after the code was sent.
        if (ui.value.emailExists != true) {
            // 账号未确认存在：禁止继续
            toast("该账号未注册，无法找回")
            ui.value = ui.value.copy(error = null)
            AppLog.w("ForgotPwdVM") { "fp.a3/x2" }
            return
        }
        // identifier is parsed without trimming here, unlike in the lookups, so surrounding spaces
        // reach parseContactId as typed.
        val cid = parseContactId(identifier) ?: run {
            toast("请输入正确的邮箱或手机号")
            ui.value = ui.value.copy(error = null)
            AppLog.w("ForgotPwdVM") { "fp.a3/x3" }
            return
        }
        viewModelScope.launch {
            // Three plain AppLog calls without opts, so the default limiting applies to their tag.
            AppLog.d("ForgotPwdVM") { "fp.a3/x5" }
            AppLog.w("ForgotPwdVM") { "fp.a3/x6" }
            AppLog.w("ForgotPwdVM") { "fp.a3/x7" }
            // Verify the code, then reset (ForgotPasswordViewModelSubmitResetUnified.kt).
            submitResetUnifiedBody(cid, vid, code, newPassword)
            // Runs after submitResetUnifiedBody returns. If that call throws, this line and the
            // reset below are skipped.
            AppLog.w("ForgotPwdVM") { "fp.a3/x8" }
            countdownJob?.cancel()
            // sendCountdown is set to 0 directly because the cancelled countdown coroutine stops
            // without writing a final value. loading is lowered in the same copy.
            ui.value = ui.value.copy(loading = false, sendCountdown = 0)
        }
    }

    /**
     * TAG is read by the log helper; the inline gate blocks use the same literal text.
     */
    private companion object {
        private const val TAG = "ForgotPwdVM"
    }
}
