/*
 * Settings view model that gets an access token for member calls and turns a pay order into a
 * status message for display. A token lookup reads the persisted tokens on the IO dispatcher. If
 * none is stored, or a bootstrap is forced, it runs a mutex-serialized bootstrap and then reads
 * again. Order mapping checks paid orders first and splits them by the auto-refund flag and the
 * refund status. Other statuses fall through to a final switch, where only pending and
 * unrecognised statuses offer a refresh.
 */
package com.dormerex.NewTuner.ui.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.dormerex.NewTuner.data.auth.TokenStore
import com.dormerex.NewTuner.data.remote.member.PayOrder
import com.dormerex.NewTuner.domain.bootstrap.MemberPreShowBootstrap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * 会员订阅 / 支付状态展示。
 *
 * 鉴权前置由 [MemberPreShowBootstrap] 串起。
 */
class MemberSubscriptionViewModel(
    application: Application,
) : AndroidViewModel(application) {

    // region ---- TOKEN + BOOTSTRAP（ensureAccessToken / readAccessToken / bootstrapMutex + isTokenStoreCleared） ----

    /**
     * 串行化 [MemberPreShowBootstrap.run] 调用。
     *
     * 仅承载 bootstrap 部分；access_token 读取在锁外进行。
     */
    private val bootstrapMutex = Mutex()

    /**
     * 读取持久化 access token；读不到或 [forceBootstrap] = true 时先跑 [MemberPreShowBootstrap]
     * 补齐鉴权后再读。
     */
    private suspend fun ensureAccessToken(forceBootstrap: Boolean = false): String? {
        // Unless the bootstrap is forced, a stored non-blank token returns at once without taking
        // the lock, so callers that already have a token never wait behind a running bootstrap.
        if (!forceBootstrap) {
            readAccessToken()?.let { return it }
        }

        // 串行化入口：同一时刻只跑一次 bootstrap。
        val result = bootstrapMutex.withLock {
            // The token is not re-read inside the lock, so two callers that both miss the token
            // run the bootstrap one after the other rather than sharing one run.
            MemberPreShowBootstrap.run(getApplication<Application>())
        }
        // Only Ok leads to a second token read, and that read can still give null if the store is
        // empty or blank afterwards.
        return when (result) {
            is MemberPreShowBootstrap.Result.Ok -> {
                // bootstrap 成功后再读 access_token
                readAccessToken()
            }
            is MemberPreShowBootstrap.Result.Error -> {
                null
            }
            is MemberPreShowBootstrap.Result.ForceLogout -> {
                // On ForceLogout the reason is handed to requestReLoginVerified, but the caller
                // still gets null, just as with Error.
                requestReLoginVerified(result.reason)
                null
            }
        }
    }

    /**
     * A blank token counts as absent, so an empty stored string sends ensureAccessToken down the
     * bootstrap path just like a missing one.
     */
    private suspend fun readAccessToken(): String? =
        readTokensSafely()?.accessToken?.takeIf { it.isNotBlank() }

    private suspend fun isTokenStoreCleared(): Boolean {
        val tk = readTokensSafely()
        // A missing entry, a failed read and a null or blank access token all count as cleared.
        return tk == null || tk.accessToken.isNullOrBlank()
    }

    private suspend fun readTokensSafely(): TokenStore.Tokens? =
        withContext(Dispatchers.IO) {
            // Any exception from the read becomes null, so callers cannot tell a failed read from
            // an empty store.
            runCatching { tokenStore.read() }.getOrNull()
        }

    // endregion

    // region ---- PaymentStatusMapper ----

    private fun toStatusResult(
        status: String,
        scene: PayOrderScene,
        messageText: String,
        showRefresh: Boolean = false,
    ): PayOrderStatusResult = PayOrderStatusResult(
        scene = scene,
        messageText = messageText,
        showRefresh = showRefresh,
        status = status,
    )

    private fun mapOrderToStatus(
        order: PayOrder,
    ): PayOrderStatusResult {
        // A null status becomes empty and reaches the final else branch, where it is shown as
        // unknown with refresh enabled.
        val status = order.status.orEmpty()
        // A null autoRefund is treated the same as false.
        val autoRefund = order.autoRefund == true
        val autoRefundStatus = order.autoRefundStatus

        if (status == "paid" && !autoRefund) {
            return toStatusResult(
                status = status,
                scene = PayOrderScene.SUCCESS,
                messageText = "支付成功，会员已到账。",
            )
        }

        if (status == "paid" && autoRefund) {
            // Example: a paid order with autoRefund true and autoRefundStatus null gets the
            // in-progress message. The status "success" adds the refund reason, or a default text
            // if there is none. Every branch keeps the AUTO_REFUND scene and no refresh.
            return when (autoRefundStatus) {
                null, "pending" -> toStatusResult(
                    status = status,
                    scene = PayOrderScene.AUTO_REFUND,
                    messageText = "本订单已触发系统自动退款，支付平台正在处理中。\n\n请在支付平台（微信/支付宝）【账单/退款】中查看退款进度。",
                )
                "success" -> toStatusResult(
                    status = status,
                    scene = PayOrderScene.AUTO_REFUND,
                    messageText = "本订单已由系统原路退款（原因：${order.autoRefundReason ?: "系统自动退款"}）。\n\n请在支付平台（微信/支付宝）【账单/退款】中查看详情。",
                )
                "failed" -> toStatusResult(
                    status = status,
                    scene = PayOrderScene.AUTO_REFUND,
                    messageText = "系统尝试自动退款失败。\n\n如已扣款，请在支付平台查看账单/退款信息，或联系技术支持处理。",
                )
                else -> toStatusResult(
                    status = status,
                    scene = PayOrderScene.AUTO_REFUND,
                    messageText = "本订单已触发自动退款（状态：$autoRefundStatus）。\n\n请在支付平台（微信/支付宝）【账单/退款】中查看处理结果。",
                )
            }
        }

        // Reached only by non-paid statuses. For example, "closed" maps to CANCELLED and "failed"
        // maps to ERROR, both without refresh.
        return when (status) {
            "pending" -> toStatusResult(
                status = status,
                scene = PayOrderScene.PENDING,
                messageText = "订单仍在处理中。\n\n如您已完成支付，请稍后点击“重新查询订单状态”。",
                showRefresh = true,
            )
            "failed" -> toStatusResult(
                status = status,
                scene = PayOrderScene.ERROR,
                messageText = "订单未支付成功或已失败。\n\n如已扣款请查看支付平台账单/退款信息。",
            )
            "closed" -> toStatusResult(
                status = status,
                scene = PayOrderScene.CANCELLED,
                messageText = "订单已关闭（可能已取消）。\n\n如已扣款请查看支付平台账单/退款信息。",
            )
            else -> toStatusResult(
                status = status,
                scene = PayOrderScene.ERROR,
                messageText = "订单当前状态：${status.ifBlank { "未知" }}。\n\n如已扣款请稍后再试或查看支付平台账单/退款信息。",
                showRefresh = true,
            )
        }
    }

    // endregion
}
