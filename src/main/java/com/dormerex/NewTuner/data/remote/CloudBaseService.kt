/*
 * Builds one shared OkHttpClient, created lazily, that times and logs every request, plus two
 * Retrofit APIs on separate base URLs that both use it. A request goes through the interceptor,
 * which logs transport failures and then rethrows them. It also logs non-2xx responses, with a
 * bounded copy of the error body, and successful responses slower than 2000 ms. Nothing is built
 * until `api` or `member` is first read; that first read creates the client. All logging goes
 * through the private `AppLog.single` helper at the end.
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
 * 简易单例，用于构建 CloudBaseAuthApi 与 MemberApi。
 */
object CloudBaseService {
    private const val LOG_TAG = "CloudBaseService"

    /**
     * Used only to form the gateway host in BASE_URL, and only when the run-time setting is
     * absent.
     */
    private const val ENV_ID = "your-cloudbase-env-id"
    /** The run-time setting newtuner.api.base (e.g. a local stand-in server) replaces both base URLs. */
    private val NODE_BASE_URL = System.getProperty("newtuner.api.base") ?: "https://member-server.example/"

    /**
     * Both base URLs read the same system property once, when the object is initialized; setting
     * it later has no effect.
     */
    private val BASE_URL = System.getProperty("newtuner.api.base") ?: "https://$ENV_ID.api.tcloudbasegateway.com/"
    /**
     * The two limits apply in turn. A 10 KB error body is peeked as at most 8192 bytes, then cut
     * to 2000 characters plus "...(trunc)".
     */
    private const val ERROR_BODY_MAX_BYTES = 8 * 1024L
    private const val ERROR_BODY_MAX_CHARS = 2000
    private const val ENABLE_HTTP_DETAIL_LOG = false
    /**
     * This flag gates both reading and logging the error body. When it is false, non-2xx responses
     * produce no log line at all.
     */
    private const val ENABLE_HTTP_ERROR_BODY_LOG = true

    init {
        AppLog.single(
            AppLog.Level.INFO,
            "CloudBaseService init.",
            LOG_TAG,
            onceKey = "cloudbase_init"
        )
    }

    /**
     * Lazy and shared by both APIs, so they use one interceptor, one set of timeouts and one
     * connection pool. It is built on the first access of either API.
     */
    private val client: OkHttpClient by lazy {
        AppLog.single(
            AppLog.Level.DEBUG,
            "Build OkHttpClient for CloudBaseService",
            LOG_TAG
        )
        OkHttpClient.Builder()
            .addInterceptor { chain ->
                val request = chain.request()
                // Timing brackets `chain.proceed`, so the cost includes the network round trip and
                // any later interceptors.
                val start = System.currentTimeMillis()
                // A failure is logged and then rethrown by `getOrThrow`. Callers still receive the
                // original exception, so the interceptor only observes it.
                val response = runCatching { chain.proceed(request) }
                    .onFailure { error ->
                        AppLog.single(
                            AppLog.Level.ERROR,
                            "HTTP request failed: ${request.method} ${request.url.encodedPath}",
                            LOG_TAG,
                            key = "http_exception:${request.method}:${request.url.encodedPath}",
                            tags = mapOf(
                                "method" to request.method,
                                "url" to request.url.toString()
                            ),
                            throwable = error
                        )
                    }
                    .getOrThrow()
                val end = System.currentTimeMillis()
                val cost = end - start
                // Any status outside 200..299 lands here. For example, a 404 on GET /x taking 120
                // ms logs "HTTP error 404 GET /x (120ms) body=…".
                if (!response.isSuccessful) {
                    val errBody = if (ENABLE_HTTP_ERROR_BODY_LOG) {
                        readErrorBodyForLog(response)
                    } else {
                        null
                    }
                    if (ENABLE_HTTP_ERROR_BODY_LOG) {
                        AppLog.single(
                            AppLog.Level.WARN,
                            buildString {
                                append("HTTP error ")
                                append(response.code)
                                append(' ')
                                append(request.method)
                                append(' ')
                                append(request.url.encodedPath)
                                append(" (")
                                append(cost)
                                append("ms)")
                                if (errBody != null) {
                                    append(" body=").append(errBody)
                                }
                            },
                            LOG_TAG,
                            key = "http_error:${response.code}:${request.url.encodedPath}",
                            tags = buildMap {
                                put("code", response.code)
                                put("method", request.method)
                                put("url", request.url.toString())
                                put("durationMs", cost)
                                if (errBody != null) put("respBody", errBody)
                            }
                        )
                    }
                } else if (cost > 2000) {
                    AppLog.single(
                        AppLog.Level.WARN,
                        "Slow HTTP ${request.method} ${request.url.encodedPath} (${cost}ms)",
                        LOG_TAG,
                        key = "http_slow:${request.url.encodedPath}",
                        tags = mapOf(
                            "code" to response.code,
                            "method" to request.method,
                            "url" to request.url.toString(),
                            "durationMs" to cost
                        )
                    )
                }
                // The response is returned as received. Its body was only peeked, so Retrofit can
                // still read it.
                response
            }
            .readTimeout(15, TimeUnit.SECONDS)
            .connectTimeout(10, TimeUnit.SECONDS)
            .build()
    }

    /**
     * Uses the gateway BASE_URL, whereas `member` uses NODE_BASE_URL; both share the same client.
     */
    val api: CloudBaseAuthApi by lazy {
        AppLog.single(
            AppLog.Level.DEBUG,
            "Create CloudBaseAuthApi Retrofit instance",
            LOG_TAG
        )
        Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .client(client)
            .build()
            .create(CloudBaseAuthApi::class.java)
    }

    // 会员接口使用独立的服务地址（NODE_BASE_URL），与 CloudBase 网关分开。
    val member: MemberApi by lazy {
        AppLog.single(
            AppLog.Level.DEBUG,
            "Create MemberApi Retrofit instance",
            LOG_TAG
        )
        Retrofit.Builder()
            .baseUrl(NODE_BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .client(client)
            .build()
            .create(MemberApi::class.java)
    }

    /**
     * `peekBody` copies up to the byte limit without consuming the real body. Any exception while
     * peeking or decoding makes this return null, so the log line omits the body.
     */
    private fun readErrorBodyForLog(response: Response): String? {
        return runCatching {
            val peek = response.peekBody(ERROR_BODY_MAX_BYTES)
            val body = peek.string()
            // `isBlank` also matches whitespace-only bodies, which are reported as "<empty>".
            if (body.isBlank()) return@runCatching "<empty>"
            if (body.length <= ERROR_BODY_MAX_CHARS) return@runCatching body
            // A 3000-character body becomes its first 2000 characters followed by "...(trunc)".
            body.take(ERROR_BODY_MAX_CHARS) + "...(trunc)"
        }.getOrNull()
    }
}

/** One log line through AppLog with its rate-limit key, once key, extras and throwable. */
private fun AppLog.single(
    level: AppLog.Level,
    message: String,
    tag: String,
    key: String? = null,
    onceKey: String? = null,
    tags: Map<String, Any?> = emptyMap(),
    throwable: Throwable? = null
) = log(level, tag, AppLog.Opts(key = key, onceKey = onceKey, extras = tags, throwable = throwable), null) { message }
