/*
 * Validates a new email address and asks the server for a verification code to rebind it, running
 * on the IO dispatcher. startEmailRebind returns null on success and a user-facing message
 * otherwise. On success it stores the email and verification id in two fields for a later step. A
 * non-null clock-lead result, a missing token or an auth failure each call forceLogoutWithBackup
 * before returning. Logging goes through logLimited, which filters each message against shared
 * AppLog state before emitting it.
 */
package com.dormerex.NewTuner.ui.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.dormerex.NewTuner.data.remote.CloudBaseService
import com.dormerex.NewTuner.data.remote.SendCodeReq
import com.dormerex.NewTuner.logging.AppLog
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MemberDetailViewModel(application: Application) : AndroidViewModel(application) {

    // ===============================
    // 邮箱绑定流程
    // 步骤：时钟自检 → 检查登录 → 检查邮箱是否占用 → 发送验证码
    // ===============================
    suspend fun startEmailRebind(newEmailRaw: String): String? = withContext(Dispatchers.IO) {
        val context = getApplication<Application>()
        val did = com.dormerex.NewTuner.core.DeviceId.get(context)
        val email = newEmailRaw.trim()
        if (email.isBlank()) return@withContext "邮箱不能为空"
        if (!android.util.Patterns.EMAIL_ADDRESS.matcher(email).matches()) return@withContext "邮箱格式不正确"
        apiLogI("md_vm_mail_begin")
        // 本地时钟领先时，绑定邮箱动作时快速自检：是否应 bootstrap，若需要立即本地兜底
        val fix = maybeBootstrapByClockLead()
        // A non-null result is both passed to forceLogoutWithBackup and returned as the message,
        // so no email or token checks run after it.
        if(fix != null) {
            forceLogoutWithBackup(fix)
            return@withContext fix
        }
        val token = try { tokenStore.read()?.accessToken } catch (_: Throwable) { null }
        if (token.isNullOrBlank()) {
            // 未登录或已失效：视为需要重新登录
            forceLogoutWithBackup("未登录或登录已失效")
            return@withContext "未登录或登录已失效"
        }
        // A failed existence lookup is swallowed, so sendVerification still runs and reports its
        // own error; only a confirmed exist flag stops the flow here.
        try {
            val existition = CloudBaseService.member.checkIfUserExist(email)
            if(existition.exist) {
                return@withContext "该邮箱已被占用"
            }
        } catch (e: Throwable) {
            // 其他失败不阻断，由后续 sendVerification 再给出提示
        }
        try {
            val resp = CloudBaseService.member.sendVerification(
                SendCodeReq(
                    email = email,
                    target = "ANY",
                    usage = 1
                ),
                did
            )
            // 保存邮箱与 verification_id
            pendingEmail = email
            pendingEmailVerificationId = resp.verification_id
            apiLogI("md_vm_mail_code_sent")
            return@withContext null // 成功，表示无错误
        } catch (e: Throwable) {
            // 网络不可达或非 401/403：仅提示错误；否则视为认证失败并强制重新登录
            if (isNetworkUnreachable(e) || !isAuth401or403(e)) {
                apiLogW("md_vm_mail_send_fail", ex = e)
                val msg = mapThrowableToUserMessage(e)
                return@withContext msg
            }
            apiLogW("md_vm_mail_auth_fail", ex = e)
            forceLogoutWithBackup("发送验证码认证失败")
            return@withContext "认证失败，请重新登录"
        }
    }

    /**
     * Set only after a successful send and overwritten by each later success; nothing here clears
     * it.
     */
    private var pendingEmail: String? = null
    private var pendingEmailVerificationId: String? = null

    private fun apiLogI(msg: String) = logLimited(AppLog.Level.INFO, AppLog.Opts(), msg)

    private fun apiLogW(msg: String, ex: Throwable) =
        logLimited(AppLog.Level.WARN, AppLog.Opts(null, null, null, null, null, null, ex), msg)

    // 带频控的日志：onceKey、everyNth、采样、突发令牌、最小间隔、去重依次过滤后才输出
    private fun logLimited(level: AppLog.Level, opts: AppLog.Opts, msg: String) {
        val log = AppLog
        val cfg = log.cfg
        // Returning here, before the state lookup, means disabled or below-level messages never
        // create a per-key state entry.
        if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled("MemberDetailVM", level)) return
        val now = System.currentTimeMillis()
        val key = opts.key ?: "MemberDetailVM:${level.name}"
        val states = log.states
        // putIfAbsent keeps whichever state was stored first when two threads race, so every
        // caller shares one state per key.
        val state = states[key] ?: AppLog.KeyState(
            tokens = AtomicInteger(cfg.burstAllow),
            windowStart = AtomicLong(now),
        ).let { states.putIfAbsent(key, it) ?: it }
        opts.onceKey?.let { if (!log.onceKeys.add(it)) return }
        // With everyNth = 3 only calls 3, 6, 9 pass; values below 1 are treated as 1, so every
        // call passes.
        opts.everyNth?.let { if (state.counter.incrementAndGet() % maxOf(1, it) != 0) return }
        val sample = opts.sample ?: cfg.sampling[level]
        // A sample outside 0..1 disables sampling; 0.25 lets about a quarter through.
        if (sample != null && sample >= 0.0 && sample <= 1.0 && ThreadLocalRandom.current().nextDouble() > sample) return
        if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
            if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                state.windowStart.set(now)
                state.tokens.set(cfg.burstAllow)
            }
            // getAndDecrement returns the old count; when it was already 0 the increment restores
            // it, so tokens don't drift negative. With burstAllow 5, the sixth call in a window is
            // suppressed.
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
        // Inside the dedup window a message equal to the key's last message is dropped; outside
        // it, repeats are emitted.
        if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
            if (msg == log.lastMsgMap[key]) {
                state.suppressed.incrementAndGet()
                return
            }
            log.emitWithState(level, "MemberDetailVM", opts, now, state, key, msg)
            return
        }
        log.emitWithState(level, "MemberDetailVM", opts, now, state, key, msg)
    }

}
