/*
 * Pays the order string through Alipay's PayTask and returns its result map.
 */
package com.dormerex.NewTuner.ui.settings

import androidx.activity.ComponentActivity
import com.alipay.sdk.app.PayTask

suspend fun payWithAlipay(activity: ComponentActivity, orderStr: String): Map<String, String> {
    val task = PayTask(activity)
    return task.payV2(orderStr, true)
}
