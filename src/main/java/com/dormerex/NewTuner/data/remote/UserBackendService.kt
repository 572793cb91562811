/*
 * Builds one lazily created Retrofit MemberApi for the user backend on top of a lazily built
 * OkHttpClient. The first access of api forces the client to be built, and every request then
 * passes through its single interceptor. The interceptor logs a thrown exception and rethrows it.
 * It logs a non-success response with a peeked, truncated body and any trace headers, or a
 * successful response that took over 2000 ms as slow. It then returns the response unchanged.
 */
package com.dormerex.NewTuner.data.remote

import com.dormerex.NewTuner.data.remote.member.MemberApi
import com.dormerex.NewTuner.logging.AppLog
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * 用户后端 Retrofit / OkHttp 单例
 */
object UserBackendService {

    /**
     * Read once when the object initializes. Retrofit's baseUrl rejects a URL without a trailing
     * slash, so a property set without one fails on first access of api.
     */
    private val BASE_URL = System.getProperty("newtuner.api.base") ?: "https://server.backend.example/"

    // 错误正文增强配置
    private const val LOG_TAG = "UserBackend"
    private const val ENABLE_HTTP_ERROR_BODY_LOG = true         // 关闭可减少性能开销
    private const val ERROR_BODY_MAX_BYTES = 8 * 1024L          // 8KB 上限
    /**
     * Applied after the byte cap. For example, an 8192-byte ASCII body gives 8192 chars, cut to
     * the first 2000 plus "...(trunc)".
     */
    private const val ERROR_BODY_MAX_CHARS = 2000
    private const val ENABLE_HTTP_DETAIL_LOG = false             // 额外细节（当前未使用，可扩展）

    // 初始化日志（INFO）：保留一次
    init {
        AppLog.i(
            tag = LOG_TAG,
            msg = { "UserBackendService init." },
            opts = AppLog.Opts(onceKey = "user_backend_init")
        )
    }

    /**
     * Built on first use only, when api passes it to Retrofit; lazy's default mode makes
     * concurrent first access build it once.
     */
    private val client: OkHttpClient by lazy {
        AppLog.d(
            tag = LOG_TAG,
            msg = { "Build OkHttpClient for UserBackendService" },
            opts = AppLog.Opts()
        )
        val builder = OkHttpClient.Builder()

        builder.addInterceptor { chain ->
            val request = chain.request()
            val start = System.currentTimeMillis()
            // Catches any Throwable so it can be logged before getOrThrow rethrows the same one to
            // the caller.
            val resultResponse = runCatching { chain.proceed(request) }

            resultResponse.exceptionOrNull()?.let { ex ->
                AppLog.e(
                    tag = LOG_TAG,
                    msg = { "UserBackend HTTP request failed: ${request.method} ${request.url.encodedPath}" },
                    opts = AppLog.Opts(
                        key = "ub_http_exception:${request.method}:${request.url.encodedPath}",
                        extras = mapOf(
                            "method" to request.method,
                            "url" to request.url.toString(),
                            "backend" to "user"
                        ),
                        throwable = ex
                    )
                )
            }

            // A failed call ends here, so neither duration nor status is logged for it.
            val resp = resultResponse.getOrThrow()
            // Covers the time until chain.proceed returns, not the time spent reading the body
            // later.
            val duration = System.currentTimeMillis() - start

            if (!resp.isSuccessful) {
                // The dedup key uses the encoded path without the query, so the same error on one
                // path with different queries shares a key.
                val key = "ub_http_error:${resp.code}:${request.url.encodedPath}"
                // Reads through peekBody, so the body stays unconsumed for Retrofit's converter
                // downstream.
                val errorBody = if (ENABLE_HTTP_ERROR_BODY_LOG) readErrorBodyForLog(builder, resp) else null
                // Only non-blank headers are kept. x-request-id prefers the response value and
                // falls back to the request's.
                val trace = listOf(
                    "x-request-id" to (resp.header("x-request-id") ?: request.header("x-request-id")),
                    "x-tcb-traceid" to resp.header("x-tcb-traceid"),
                    "traceparent" to resp.header("traceparent"),
                    "x-b3-traceid" to resp.header("x-b3-traceid")
                ).filter { !it.second.isNullOrBlank() }.toMap()
                AppLog.w(
                    tag = LOG_TAG,
                    msg = {
                        if (errorBody != null) {
                            "UserBackend HTTP error ${resp.code} ${request.method} ${request.url.encodedPath} (${duration}ms) body=$errorBody"
                        } else {
                            "UserBackend HTTP error ${resp.code} ${request.method} ${request.url.encodedPath} (${duration}ms)"
                        }
                    },
                    opts = AppLog.Opts(
                        key = key,
                        extras = buildMap {
                            put("code", resp.code)
                            put("method", request.method)
                            put("url", request.url.toString())
                            put("durationMs", duration)
                            put("backend", "user")
                            if (errorBody != null) put("respBody", errorBody)
                            if (trace.isNotEmpty()) put("trace", trace)
                        }
                    )
                )
            } else if (duration > 2000) {
                // Only successful responses reach here; a duration of exactly 2000 ms is not
                // logged.
                AppLog.w(
                    tag = LOG_TAG,
                    msg = { "Slow UserBackend HTTP ${request.method} ${request.url.encodedPath} (${duration}ms)" },
                    opts = AppLog.Opts(
                        key = "ub_http_slow:${request.url.encodedPath}",
                        extras = mapOf(
                            "code" to resp.code,
                            "method" to request.method,
                            "url" to request.url.toString(),
                            "durationMs" to duration,
                            "backend" to "user"
                        )
                    )
                )
            }
            // The original response is returned, whether or not it was logged.
            resp
        }

        // The builder is reused after the interceptor was added; both take effect at build below.
        // Write and call timeouts stay at OkHttp defaults.
        val configuredTimeouts = builder.readTimeout(15, TimeUnit.SECONDS)
            .connectTimeout(10, TimeUnit.SECONDS)

        configuredTimeouts.build()
    }

    // 读取错误响应正文（按字节与字符数截断），失败时返回 null
    private fun readErrorBodyForLog(builder: OkHttpClient.Builder, response: Response): String? =
        try {
            // Buffers at most 8 KB of a copy, leaving the original response body readable.
            val peek = response.peekBody(ERROR_BODY_MAX_BYTES)
            val raw = peek.string()
            when {
                // Marks a blank body so the log tells it apart from an unreadable one, which gives
                // null.
                raw.isBlank() -> "<empty>"
                raw.length > ERROR_BODY_MAX_CHARS -> raw.take(ERROR_BODY_MAX_CHARS) + "...(trunc)"
                else -> raw
            }
        } catch (t: Throwable) {
            // On failure the warning simply omits the body text and the respBody extra.
            null
        }

    /**
     * Gson handles conversion, and the shared client applies the logging and timeouts to every
     * MemberApi call.
     */
    val api: MemberApi by lazy {
        AppLog.d(
            tag = LOG_TAG,
            msg = { "Create UserBackend MemberApi Retrofit instance" },
            opts = AppLog.Opts()
        )
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .client(client)
            .build()
            .create(MemberApi::class.java)
    }
}
