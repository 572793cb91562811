/*
 * Wraps a created payment order from either WeChat or Alipay, so callers branch on one sealed
 * type.
 */
package com.dormerex.NewTuner.ui.settings

import com.dormerex.NewTuner.data.remote.member.CreateAlipayOrderResp
import com.dormerex.NewTuner.data.remote.member.CreateWechatOrderResp

/** 创建订单结果（微信 / 支付宝二选一） */
sealed class CreatePayOrderResult {
    data class Wechat(val resp: CreateWechatOrderResp) : CreatePayOrderResult()
    data class Alipay(val resp: CreateAlipayOrderResp) : CreatePayOrderResult()
}
