package com.dormerex.NewTuner.ui.settings

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dormerex.NewTuner.core.DeviceId
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import org.json.JSONObject

class ForgotPasswordViewModel(app: Application) : AndroidViewModel(app) {

  // --- state & event ---
  var ui: MutableState<ForgotPwdUiState> = mutableStateOf(ForgotPwdUiState())
    private set
  private val deviceId: String = DeviceId.get(app)
  private var countdownJob: Job? = null
  private var checkJob: Job? = null
  private var lastCheckKey: String? = null;

  private val _events = Channel<ForgotPwdUiEvent>(Channel.BUFFERED)
  val events = _events.receiveAsFlow()

  /**
   * trySend never suspends; if the buffer is full the toast is dropped rather than blocking the
   * caller.
   */
  private fun toast(msg: String) { _events.trySend(ForgotPwdUiEvent.Toast(msg)) }

  // 取消旧倒计时，写入秒数并启动一秒一减的协程
  private fun startSendCountdown(seconds: Int) {
    // Cancel the previous countdown first, otherwise two loops would both decrement and overwrite
    // seconds.
    countdownJob?.cancel()
    // Publish the full count before the first one-second delay, so 60 shows at once and reaches 0
    // after 60 ticks; a value of 0 or less is stored as is and never ticks.
    ui.value = ui.value.copy(seconds = seconds)
    countdownJob = viewModelScope.launch {
      var left = seconds
      while (left > 0) {
        delay(1000)
        left -= 1
        ui.value = ui.value.copy(seconds = left)
      }
    }
  }
  // —— JSON helpers —— //
  private fun parseObjOrNull(text: String?): JSONObject? =
    if (text.isNullOrBlank()) null else runCatching { JSONObject(text) }.getOrNull()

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
  private fun mapServerErrorToUserMessage(httpCode: Int, bodyText: String?): String {
    val raw = bodyText?.trim().orEmpty()
    val obj = parseObjOrNull(bodyText)

    val code = obj?.optString("code")?.takeIf { it.isNotBlank() }
    val rawMessage = obj?.optString("message")?.takeIf { it.isNotBlank() }
    // If sanitizing leaves nothing, for example a message made only of placeholder tokens, the
    // unsanitized message is kept.
    val message = rawMessage?.let(::sanitizeServerMessage) ?: rawMessage
    val raw2 = obj?.optJSONObject("raw")
    val error = raw2?.optString("error")?.takeIf { it.isNotBlank() }
      ?: obj?.optString("error")?.takeIf { it.isNotBlank() }
    val rawDesc = raw2?.optString("error_description")?.takeIf { it.isNotBlank() }
      ?: obj?.optString("error_description")?.takeIf { it.isNotBlank() }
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
    // A recognized code wins over every other field; TOO_MANY_DEVICES still prefers the server's
    // own message when present.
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
    // An unrecognized invalid_argument yields null here and falls through to the description and
    // message checks.
    if (byError != null) {
      // invalid_argument 映射可能仍是 null（未识别含义），继续往下走
      if (!byError.isNullOrBlank()) return byError
    }

    // —— 再按 error_description / message 内容做兼容（中英都兼容） —— //
    val desc2 = desc
    // Description is tried before message; unmatched text is shown as the server sent it after
    // sanitizing.
    if (!desc2.isNullOrBlank()) {
      return mapInvalidArgumentToUserMessage(desc2) ?: desc2
    }

    val msg = message
    if (!msg.isNullOrBlank()) {
      return mapInvalidArgumentToUserMessage(msg) ?: msg
    }

    // —— 一些通用场景兜底（针对“签名校验/时间”类超短串） —— //
    if (!raw.isNullOrBlank()) {
      // This also works on bodies that are not JSON, since it scans the trimmed raw text.
      val r = raw.lowercase()
      if (("appid" in r) && ("missing" in r || raw.contains("缺少"))) {
        return "配置错误：缺少 appId"
      }
      if ("requireskewok" in r || "time_skew" in r || "skew" in r) {
        return "设备时间不正确，请开启自动时间后重试"
      }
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
   * UnknownHostException and SocketTimeoutException are IOException subclasses, so they must be
   * matched before the general IOException branch.
   */
  private fun mapThrowableToUserMessage(t: Throwable): String {
    return when (t) {
      is UnknownHostException -> "网络不可用，请检查网络连接"
      is SocketTimeoutException -> "请求超时，请稍后重试"
      is IOException -> "网络异常，请稍后重试"
      else -> t.message?.takeIf { it.isNotBlank() } ?: "操作失败，请稍后重试"
    }
  }

  private fun sanitizeServerMessage(msg: String?): String? {
    if (msg.isNullOrBlank()) return null
    var s = msg.trim()

    // Fix common placeholder format issues.
    // e.g. "%!(EXTRA string=...)"
    Regex("""%!\(EXTRA\s+[^=]+=([^)]*)\)""").find(s)?.let { m ->
      val inner = m.groupValues.getOrNull(1)?.trim().orEmpty()
      if (inner.isNotBlank()) {
        // For "%!(EXTRA string=rpc error: code = 3 desc = bad)", the whole string becomes the
        // inner part, and the "desc =" step below then leaves "bad".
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
    // Only the first "desc =" counts, and an empty tail keeps the string unchanged.
    val idx = s.indexOf(descKey, ignoreCase = true)
    if (idx >= 0) {
      val tail = s.substring(idx + descKey.length).trim()
      if (tail.isNotBlank()) s = tail
    }

    return s.takeIf { it.isNotBlank() }
  }

  /** 针对 invalid_argument 的常见描述做细分映射 */
  private fun mapInvalidArgumentToUserMessage(desc: String?): String? {
    if (desc.isNullOrBlank()) return null
    val d = desc.trim()
    val dl = d.lowercase()

    // token/验证码过期类
    if ("token expires" in dl || "token expired" in dl || "expires" in dl && "token" in dl ||
      "expired" in dl && "token" in dl || d.contains("过期")
    ) {
      return "验证码已过期，请重新获取"
    }

    // 验证码类
    if (("verification" in dl && "code" in dl) || d.contains("验证码")) {
      return "验证码错误，请重新输入"
    }

    // password 长度/强度
    if ("password" in dl) {
      if ("too short" in dl || "length" in dl) return "密码长度不符合要求"
      if ("weak" in dl) return "密码强度太弱，请换一个更复杂的密码"
    }

    return null // 未识别，返回 null 让上游走通用回退
  }
}
