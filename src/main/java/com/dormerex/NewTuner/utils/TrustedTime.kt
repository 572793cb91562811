/*
 * Establishes a trusted wall-clock time by sending concurrent HTTP HEAD requests to a list of
 * sites and reading their Date headers, then stores it in whole seconds under UNIX_TIMESTAMP in
 * the app DataStore. verifyAndPersist runs the fetch, falls back to the device clock when no site
 * answers, and passes the outcome to TrustedDriftReporter. refreshOnly only fetches and stores.
 * fetchServerEpochMs shares one lazily built OkHttpClient and sends its result through an inline,
 * rate-limited debug log. dir and bucket turn a millisecond delta into a direction and a size
 * label.
 */
package com.dormerex.NewTuner.utils

import android.content.Context
import android.os.Build
import androidx.datastore.preferences.core.edit
import com.dormerex.NewTuner.data.getAppDataStore
import com.dormerex.NewTuner.logging.AppLog
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 可信时间管理器（多站点联网校时 + 基线持久化）
 *
 * 1. Result 数据类
 *    - violated: Boolean —— 校验结果标识。
 *    - serverEpochSec: Long? —— 若联网成功，返回服务器时间戳（秒）。
 *
 * 2. verifyAndPersist(Context)
 *    在 IO 线程联网校验系统时间，并把可信时间基线写入 DataStore。
 *
 * 3. refreshOnly(Context)
 *    在 IO 线程仅刷新联网时间，返回服务器时间（毫秒）；失败返回 null。
 *
 * 4. 内部方法
 *    - fetchServerEpochMs(): Long? —— 并发（IO）向多个站点发送 HTTP HEAD 请求读取 Date 头，
 *      按列表顺序返回第一个成功解析的时间（毫秒）；全部失败返回 null。
 *    - saveTrustedSec(ctx, epochSec) —— 将可信时间（秒）写入 DataStore。
 *    - parseHttpDateToMs(h: String?): Long? —— 兼容 API 26 前后的 HTTP(RFC 1123) 日期解析。
 *    - dir(deltaMs: Long): String —— 时钟增量方向：fwd（前进/增加）/ bwd（回退/减小）。
 *    - bucket(deltaMs: Long): String —— 时钟增量量级分桶：
 *        < 1 分钟 = "S"；
 *        < 10 分钟 = "M1"；
 *        < 1 小时 = "M2"；
 *        < 1 天 = "L1"；
 *        < 7 天 = "L2"；
 *        ≥ 7 天 = "XL"。
 */
object TrustedTime {
    private const val TAG = "TrustedTime"
    private const val TEN_MIN_MS: Long = 10 * 60 * 1000 // 10 分钟：用于 M1 分桶上界
    private const val TEN_DAYS_MS: Long  = 10 * 24 * 60 * 60 * 1000 // 10 天

    /**
     * Both branches of verifyAndPersist return violated = false; serverEpochSec is null when the
     * device clock was used instead.
     */
    data class Result(val violated: Boolean, val serverEpochSec: Long?)

    /**
     * The whole body runs on Dispatchers.IO, so callers may invoke it from the main thread. The
     * label lets each branch return its Result directly.
     */
    suspend fun verifyAndPersist(context: Context): Result = withContext(Dispatchers.IO) verifyAndPersistBlock@{
        val serverMs = fetchServerEpochMs()
        /**
         * This is read after every request has finished or failed, so it can trail the server
         * reading by as long as the slowest request took.
         */
        val nowCli = System.currentTimeMillis()

        /**
         * Server time is stored in whole seconds, so 12_345 ms becomes 12.
         */
        if (serverMs != null) {
            // 联网成功：以服务器时间更新基线（秒）
            saveTrustedSec(context, serverMs / 1000)

            // 读取基线
            val prefs = context.getAppDataStore().data.first()
            val prevTs = prefs[AppDataStoreKeys.UNIX_TIMESTAMP]

            // 上报 TrustedSet 事件
            TrustedDriftReporter.report(
                context = context,
                origin = TrustedDriftReporter.Origin.TrustedSet,
                serverMs = serverMs,
                prevTrustedSec = prevTs,
                lastCliEpochMs = nowCli
            )
            return@verifyAndPersistBlock Result(false, serverMs / 1000)
        } else {

            // 联网失败：以当前系统时间作为基线
            saveTrustedSec(context, nowCli / 1000)

            // 读取基线与上次系统时钟
            val sp2 = context.getAppDataStore().data.first()
            val prevTrusted = sp2[AppDataStoreKeys.UNIX_TIMESTAMP]
            val prevCli = sp2[AppDataStoreKeys.LAST_CLI_MS]

            // TrustedSet 链深度
            val setParentDepth = (sp2[AppDataStoreKeys.P1_DEPTH] ?: 0L) + 1L
            // setParentDepth is the stored P1_DEPTH plus one, so a first run with no stored depth
            // gives 1. The same value goes to report and then to finalizeDepth.
            val setAnchorUnix = TrustedDriftReporter.effectiveTrustedMs(prevTrusted, prevCli)
            val setAnchorInfo = TrustedDriftReporter.ANCHOR_INFO_POLICY

            if(prevTrusted!=null) {
                // No server reading exists in this branch, so the device clock is passed as both
                // serverMs and lastCliEpochMs.
                TrustedDriftReporter.report(
                    context = context,
                    origin = TrustedDriftReporter.Origin.TrustedSet,
                    serverMs = nowCli,
                    prevTrustedSec = prevTrusted,
                    lastCliEpochMs = nowCli,
                    parentId = null,
                    depth = setParentDepth,
                    anchorUnixMs = setAnchorUnix,
                    anchorInfo = setAnchorInfo,
                    violationAnchorTsMs = null
                )
            }

            // 结束当前 TrustedSet 链
            TrustedDriftReporter.finalizeDepth(context, setParentDepth)

            // 提供参考系统时钟
            P1DriftHandoff.provideRefCli(nowCli)
            return@verifyAndPersistBlock Result(false, null)
        }
    }

    /**
     * Unlike verifyAndPersist, it leaves the stored value untouched when every site fails and
     * reports nothing. The return value is in milliseconds, while the stored value is in seconds.
     */
    suspend fun refreshOnly(context: Context): Long? = withContext(Dispatchers.IO) {
        val serverMs = coroutineScope { fetchServerEpochMs() }
        if (serverMs != null) {
            saveTrustedSec(context, serverMs / 1000)
        }
        serverMs
    }

    // 并发 + 协程（IO），按列表顺序返回第一个成功的时间
    internal suspend fun fetchServerEpochMs(): Long? {
        val res = coroutineScope {
            // One async runs per URL on IO. Each one catches every error and yields null, so one
            // failing site does not cancel the others inside the coroutineScope.
            val jobs = TIME_URLS.map { url ->
                async(Dispatchers.IO) {
                    try {
                        val req = Request.Builder().url(url).head().build()
                        client.newCall(req).execute().use { resp ->
                            parseHttpDateToMs(resp.header("Date"))
                        }
                    } catch (_: Throwable) { null }
                }
            }
            // awaitAll waits for every request, so the call lasts as long as the slowest site. The
            // pick goes by list position, not by which site answered first: if sites 1 and 2 fail
            // and sites 3 and 5 succeed, site 3's time is returned.
            jobs.awaitAll().firstOrNull { it != null }
        }

        // DEBUG 日志（开关、once、everyNth、采样、突发限流、最小间隔、去重）
        val msg = "net-ts:${if (res != null) "acquired" else "none"}"
        val opts = AppLog.Opts(minIntervalMs = 1000L)
        val level = AppLog.Level.DEBUG
        val cfg = AppLog.cfg
        run emit@{
            // This check rejects the message before any per-key state is created, so a disabled
            // log leaves AppLog.states untouched.
            if (!(cfg.enabled && level.pri >= cfg.minLevel.pri && cfg.toggleProvider.enabled(TAG, level))) {
                return@emit
            }
            val now = System.currentTimeMillis()
            // With no opts.key, both the acquired and the none messages share the key
            // TrustedTime:DEBUG, so the limits below apply across them together.
            val key = opts.key ?: "$TAG:${level.name}"
            val state = AppLog.states.getOrPut(key) {
                AppLog.KeyState(tokens = AtomicInteger(cfg.burstAllow), windowStart = AtomicLong(now))
            }
            val onceKey = opts.onceKey
            if (onceKey != null && !AppLog.onceKeys.add(onceKey)) return@emit
            val everyNth = opts.everyNth
            // The counter rises only when everyNth is set. max(1, …) keeps a zero or negative
            // value from causing an Int division by zero.
            if (everyNth != null && state.counter.incrementAndGet() % max(1, everyNth) != 0) return@emit
            val sample = opts.sample ?: cfg.sampling[level]
            // A sample outside 0..1 is ignored rather than clamped. With 0.25, about three calls
            // in four are dropped.
            if (sample != null && sample >= 0.0 && sample <= 1.0 &&
                ThreadLocalRandom.current().nextDouble() > sample
            ) return@emit
            if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                // Once the window has elapsed, tokens refill to burstAllow. With burstAllow 3, a
                // fourth call inside the window takes the count to -1, restores it to 0 and is
                // counted as suppressed.
                if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                    state.windowStart.set(now)
                    state.tokens.set(cfg.burstAllow)
                }
                if (state.tokens.getAndDecrement() <= 0) {
                    state.tokens.incrementAndGet()
                    state.suppressed.incrementAndGet()
                    return@emit
                }
            }
            // opts always sets 1000 here, so cfg.defaultMinIntervalMs is never consulted on this
            // path.
            val minInterval = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
            if (minInterval > 0L && now - state.lastTs.get() < minInterval) {
                state.suppressed.incrementAndGet()
                return@emit
            }
            // A message is dropped only when it matches the last text stored for this key and
            // falls within dedupWindowMs of the last message time.
            if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs &&
                msg == AppLog.lastMsgMap[key]
            ) {
                state.suppressed.incrementAndGet()
                return@emit
            }
            AppLog.emitWithState(level, TAG, opts, now, state, key, msg)
        }
        return res
    }

    /**
     * Overwrites only the single UNIX_TIMESTAMP key, in one edit transaction. Callers pass
     * seconds, not milliseconds.
     */
    internal suspend fun saveTrustedSec(context: Context, epochSec: Long) {
        context.getAppDataStore().edit { p ->
            p[AppDataStoreKeys.UNIX_TIMESTAMP] = epochSec
        }
    }

    /**
     * Any parse failure, including a malformed header, yields null instead of throwing, and
     * fetchServerEpochMs treats that as a failed site.
     */
    internal fun parseHttpDateToMs(h: String?): Long? = try {
        if (h.isNullOrBlank()) null
        else if (Build.VERSION.SDK_INT >= 26) {
            val zdt = java.time.ZonedDateTime.parse(h, java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME)
            zdt.toInstant().toEpochMilli()
        } else {
            // SimpleDateFormat is not thread-safe, so a new one is built on each call. Locale.US
            // keeps English day and month names parseable whatever the device locale.
            val fmt = java.text.SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", java.util.Locale.US)
            fmt.timeZone = java.util.TimeZone.getTimeZone("GMT")
            fmt.parse(h)?.time
        }
    } catch (_: Throwable) { null }

    /**
     * A delta of zero counts as fwd.
     */
    internal fun dir(deltaMs: Long): String = if (deltaMs >= 0) "fwd" else "bwd"
    internal fun bucket(deltaMs: Long): String {
        // Only the magnitude is bucketed: deltaMs = -300_000 gives 300_000, which is below
        // TEN_MIN_MS (600_000), so the result is "M1", while dir gives "bwd".
        val a = kotlin.math.abs(deltaMs)
        return when {
            a < 60_000L        -> "S"   // < 1 分钟
            a < TEN_MIN_MS     -> "M1"  // < 10 分钟
            a < 3_600_000L     -> "M2"  // < 1 小时
            a < 86_400_000L    -> "L1"  // < 1 天
            a < 604_800_000L   -> "L2"  // < 7 天
            else               -> "XL"  // ≥ 7 天
        }
    }

    // The run-time setting newtuner.api.base (e.g. a local stand-in server) replaces the sites.
    private val TIME_URLS = System.getProperty("newtuner.api.base")?.let { listOf(it) } ?: listOf(
        "https://www.baidu.com",
        "https://www.qq.com",
        "https://www.taobao.com",
        "https://www.jd.com",
        "https://www.bilibili.com",
        "https://www.163.com"
    )

    /**
     * The client is built once on first use and shared by every request. Connect, read and write
     * are each capped at 700 ms, which limits how long one site can hold up awaitAll.
     */
    private val client by lazy {
        OkHttpClient.Builder()
            .connectTimeout(700, TimeUnit.MILLISECONDS)
            .readTimeout(700, TimeUnit.MILLISECONDS)
            .writeTimeout(700, TimeUnit.MILLISECONDS)
            .build()
    }

}
