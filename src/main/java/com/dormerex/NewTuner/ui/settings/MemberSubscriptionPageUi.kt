// File named apart from MemberSubscriptionPage.kt: the compiler's ComposableSingletons class for that name is
// the hand-written ComposableSingletons$MemberSubscriptionPageKt.
package com.dormerex.NewTuner.ui.settings

import android.content.Context
import android.content.ContextWrapper
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import com.dormerex.NewTuner.pay.wechat.WeChatPayResultBus
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 列表详情（NavHost 内）：[onGoLogin] 在登录失效时打开登录页。 */
@Composable
fun MemberSubscriptionPage(padding: Dp, onBack: () -> Unit, onGoLogin: () -> Unit, viewModel: MemberSubscriptionViewModel) =
    MemberSubscriptionContent(viewModel, padding, 0.dp, onGoLogin)

/** 分栏详情：以详情路由打开登录页。 */
@Composable
fun MemberSubscriptionPage(bottomPadding: Dp, controller: NavHostController, onOpenDetail: (String) -> Unit, viewModel: MemberSubscriptionViewModel) =
    MemberSubscriptionContent(viewModel, 16.dp, bottomPadding, onRequireLogin = { onOpenDetail("Login") })

/** 按窗格宽度留边。 */
@Composable
fun MemberSubscriptionPage(paneWidth: Dp, onLogin: () -> Unit, viewModel: MemberSubscriptionViewModel) =
    MemberSubscriptionContent(viewModel, if (paneWidth >= 600.dp) 32.dp else 16.dp, 0.dp, onLogin)

/** [navigateBack] 在登录失效时回到登录页。 */
@Composable
fun MemberSubscriptionPage(adaptiveHorizontalPaddingDp: Dp, navigateBack: () -> Unit, viewModel: MemberSubscriptionViewModel, modifier: Modifier = Modifier) =
    MemberSubscriptionContent(viewModel, adaptiveHorizontalPaddingDp, 0.dp, navigateBack, modifier)

/**
 * mapOf keeps insertion order, so plans are listed as Lifetime, Monthly, Yearly. A plan missing
 * from this map is never shown.
 */
private val planNames = mapOf(
    SubscriptionPlan.Lifetime to "永久会员",
    SubscriptionPlan.Monthly to "月度订阅",
    SubscriptionPlan.Yearly to "年度订阅",
)

/**
 * Shared body of the four MemberSubscriptionPage overloads, which differ only in padding and in
 * the callback run when login is needed. The payment flow runs pay() → performSubscribe → Alipay
 * SDK or WeChat request → server order check → result dialog, all through the remembered states
 * below.
 */
@Composable
private fun MemberSubscriptionContent(
    vm: MemberSubscriptionViewModel,
    horizontal: Dp,
    bottom: Dp,
    onRequireLogin: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val ui = vm.ui.collectAsState()
    val sub by vm.subUi.collectAsState()
    // currentOrderId is the order being paid or checked. dismissedOrderId is the order whose
    // result dialog the user closed; showPayDialogIfAllowed stays silent for that order. None of
    // these states survives a configuration change, because they use plain remember.
    val currentOrderId = remember { mutableStateOf<String?>(null) }
    val dismissedOrderId = remember { mutableStateOf<String?>(null) }
    val showPayResultDialog = remember { mutableStateOf(false) }
    val payResultDialogMessage = remember { mutableStateOf<String?>(null) }
    val payResultDialogScene = remember { mutableStateOf<PayOrderScene?>(null) }
    val payResultDialogRetryable = remember { mutableStateOf(false) }
    // payingWithWechat and wechatAutoCheckPending become true only when a WeChat pay request was
    // actually sent. Both are shared with WechatPayResultCollector.
    val payingWithWechat = remember { mutableStateOf(false) }
    val wechatAutoCheckPending = remember { mutableStateOf(false) }
    // True while autoCheckWechatOrder waits for the server's answer.
    val wechatCheckInFlight = remember { mutableStateOf(false) }
    val reloginFired = remember { mutableStateOf(false) }

    // Binds the page's states into autoCheckWechatOrder, so the Alipay, no-WeChat and manual
    // recheck paths run the same check. Only source "alipay" selects awaitMemberAfterPayment; any
    // other source waits by order number.
    fun checkOrder(orderNo: String, source: String) = autoCheckWechatOrder(
        vm, wechatCheckInFlight, scope, currentOrderId, dismissedOrderId, showPayResultDialog,
        payResultDialogMessage, payResultDialogScene, payResultDialogRetryable, ui, orderNo, source
    )

    // Keyed on vm, so this runs once per view-model instance, not on each recomposition. The stale
    // refresh finishes before pricing is loaded, because both run in one coroutine.
    LaunchedEffect(vm) {
        vm.refreshIfStale()
        vm.loadPricingIfNeeded()
    }
    // Each collector needs its own LaunchedEffect. collect suspends until its flow ends, so a
    // second collect in the same effect would never start.
    LaunchedEffect(vm) { vm.navEventFlow.collect(ReloginEventCollector(ctx, onRequireLogin, reloginFired)) }
    LaunchedEffect(vm) {
        WeChatPayResultBus.results.collect(
            WechatPayResultCollector(
                this, ctx, payingWithWechat, wechatAutoCheckPending, currentOrderId, showPayResultDialog,
                payResultDialogMessage, payResultDialogScene, payResultDialogRetryable, wechatCheckInFlight,
                vm, scope, dismissedOrderId, ui
            )
        )
    }

    // If the order fails or is missing, a toast shows only when err is non-null; otherwise nothing
    // is shown and no state changes.
    fun pay(method: String) = vm.performSubscribe(method) { ok, err, order ->
        if (!ok || order == null) {
            err?.let { Toast.makeText(ctx, it, Toast.LENGTH_SHORT).show() }
            return@performSubscribe
        }
        when (order) {
            is CreatePayOrderResult.Alipay -> {
                // An Alipay order without an order number is dropped here, before currentOrderId
                // is touched.
                val orderNo = order.resp.orderNo ?: return@performSubscribe
                currentOrderId.value = orderNo
                dismissedOrderId.value = null
                // withContext suspends until payWithAlipay returns on the IO dispatcher, and
                // runCatching swallows any exception it throws. checkOrder therefore runs
                // afterwards in every case. If no ComponentActivity is found, the pay step is
                // skipped but the order is still checked.
                scope.launch {
                    // The SDK's pay page reports its own outcome; the server's order status decides.
                    ctx.componentActivity()?.let { act ->
                        withContext(Dispatchers.IO) { runCatching { payWithAlipay(act, order.resp.payStr.orEmpty()) } }
                    }
                    checkOrder(orderNo, "alipay")
                }
            }
            is CreatePayOrderResult.Wechat -> {
                val orderNo = order.resp.orderNo ?: return@performSubscribe
                // A WeChat order lacking either its number or its wechat payload is dropped before
                // any state changes.
                val w = order.resp.wechat ?: return@performSubscribe
                currentOrderId.value = orderNo
                dismissedOrderId.value = null
                val api = WXAPIFactory.createWXAPI(ctx, w.appid)
                // && short-circuits, so sendReq is only attempted when WeChat is installed. sent
                // is false if either step fails.
                val sent = api.isWXAppInstalled && api.sendReq(PayReq().apply {
                    appId = w.appid; partnerId = w.partnerId; prepayId = w.prepayId; packageValue = w.packageValue
                    nonceStr = w.nonceStr; timeStamp = w.timestamp; sign = w.sign
                })
                // When the request was sent, no check starts here. The page waits for
                // WeChatPayResultBus, whose collector reads these two flags.
                payingWithWechat.value = sent
                wechatAutoCheckPending.value = sent
                if (!sent) {
                    // Without WeChat the order is still checked, so its real status is shown.
                    Toast.makeText(ctx, "未安装微信或无法拉起微信支付", Toast.LENGTH_SHORT).show()
                    // "wxNotSent" is not "alipay", so a successful check waits by order number.
                    checkOrder(orderNo, "wxNotSent")
                }
            }
        }
    }

    // The bottom padding adds the caller's extra space to a fixed 16dp, for example 16dp + 56dp =
    // 72dp.
    Column(
        modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(start = horizontal, end = horizontal, top = 16.dp, bottom = 16.dp + bottom),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // ui stays a State object instead of a delegate, because the same State is handed to the
        // check helpers, which read its latest value later. Reading .value here makes this content
        // recompose on member changes.
        val member = ui.value
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp)) {
                Text(member.displayName, style = MaterialTheme.typography.titleMedium)
                Text("会员类型：${member.memberType}")
                Text(member.expireDateText)
                member.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        }
        // Each plan takes its current and original prices from sub. For example, Monthly uses
        // monthlyCurrentPrice and monthlyOriginalPrice.
        planNames.forEach { (plan, name) ->
            val (current, original) = when (plan) {
                SubscriptionPlan.Lifetime -> sub.lifetimeCurrentPrice to sub.lifetimeOriginalPrice
                SubscriptionPlan.Monthly -> sub.monthlyCurrentPrice to sub.monthlyOriginalPrice
                SubscriptionPlan.Yearly -> sub.yearlyCurrentPrice to sub.yearlyOriginalPrice
            }
            // A plan without a current price cannot be bought.
            if (current == null) return@forEach
            // Both the row and its radio button call selectPlan, so a tap anywhere on the row
            // selects the plan.
            Row(Modifier.fillMaxWidth().clickable { vm.selectPlan(plan) }) {
                RadioButton(selected = sub.selectedPlan == plan, onClick = { vm.selectPlan(plan) })
                Column(Modifier.padding(top = 4.dp)) {
                    Text("$name  $current")
                    // The original price is shown struck through, and only when it is non-null.
                    original?.let { Text(it, textDecoration = TextDecoration.LineThrough, style = MaterialTheme.typography.bodySmall) }
                }
            }
        }
        sub.pricingFestival?.let { Text(it, color = MaterialTheme.colorScheme.primary) }
        if (sub.pricingLoading) CircularProgressIndicator()
        sub.notice?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
            // force = true asks for prices again even if the view model has some cached.
            TextButton(onClick = { vm.refreshPricing(force = true) }) { Text("重新获取价格") }
        }
        // Both pay buttons stay disabled until pricing is ready and while an order is being
        // submitted, so these buttons cannot start a second order at the same time.
        val canPay = sub.pricingReady && !sub.submitting
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            Button(onClick = { pay("alipay") }, enabled = canPay) { Text("支付宝支付") }
            Button(onClick = { pay("wechat") }, enabled = canPay) { Text("微信支付") }
        }
        sub.lastError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        Spacer(Modifier.height(8.dp))
        Card(Modifier.fillMaxWidth()) {
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                `ComposableSingletons$MemberSubscriptionPageKt`.`lambda$877661838`()
                `ComposableSingletons$MemberSubscriptionPageKt`.`lambda$1999941037`()
            }
        }
    }

    // The dialog's scene, message and retryable flag are written by showPayDialogIfAllowed before
    // this flag becomes true.
    if (showPayResultDialog.value) {
        // Closing copies the current order id into dismissedOrderId, so later checks of that same
        // order do not reopen the dialog.
        val close = {
            showPayResultDialog.value = false
            dismissedOrderId.value = currentOrderId.value
        }
        // The recheck path hides the dialog first. If currentOrderId is null, for example after a
        // successful check cleared it, nothing is checked.
        AlipayWechatResultDialog(
            scene = payResultDialogScene.value,
            message = payResultDialogMessage.value.orEmpty(),
            retryable = payResultDialogRetryable.value,
            onClose = close,
            onRecheck = {
                showPayResultDialog.value = false
                currentOrderId.value?.let { checkOrder(it, "manual") }
            }
        )
    }
}

/**
 * Retryable results get a recheck confirm button plus a close button. Non-retryable results get
 * one button that closes. Tapping outside the dialog always runs onClose.
 */
@Composable
private fun AlipayWechatResultDialog(scene: PayOrderScene?, message: String, retryable: Boolean, onClose: () -> Unit, onRecheck: () -> Unit) {
    val title = when (scene) {
        PayOrderScene.SUCCESS -> "支付成功"
        PayOrderScene.AUTO_REFUND -> "订单已退款"
        PayOrderScene.PENDING -> "订单处理中"
        PayOrderScene.CANCELLED -> "订单已关闭"
        // ERROR and a missing scene share the same generic title.
        PayOrderScene.ERROR, null -> "订单状态"
    }
    AlertDialog(
        onDismissRequest = onClose,
        title = { Text(title) },
        text = { Text(message) },
        confirmButton = {
            if (retryable) TextButton(onClick = onRecheck, content = `ComposableSingletons$MemberSubscriptionPageKt`.`lambda$375479969`)
            else TextButton(onClick = onClose, content = `ComposableSingletons$MemberSubscriptionPageKt`.`lambda$_112945686`)
        },
        dismissButton = if (retryable) {
            { TextButton(onClick = onClose, content = `ComposableSingletons$MemberSubscriptionPageKt`.`lambda$_239324345`) }
        } else null
    )
}

/**
 * The when order matters. ComponentActivity is itself a ContextWrapper, so it must be matched
 * first, or the walk would unwrap past it. The chain ends with null at the first context that is
 * not a wrapper.
 */
private tailrec fun Context.componentActivity(): ComponentActivity? = when (this) {
    is ComponentActivity -> this
    is ContextWrapper -> baseContext.componentActivity()
    else -> null
}
