package com.dormerex.NewTuner.domain.bootstrap

import retrofit2.HttpException

/**
 * 提取 Retrofit HTTP 状态码；非 HttpException 返回 null。
 */
private fun Throwable.httpCode(): Int? = (this as? HttpException)?.code()

/**
 * 判断异常是否为 HTTP 404。
 */
private fun Throwable.isHttp404(): Boolean = httpCode() == 404
