/*
 * Rate-limits, samples, deduplicates and redacts log calls, then fans each surviving event out to
 * the configured sinks (by default Android's Log). Every call goes through log(), which reads one
 * volatile Config snapshot, finds or creates the per-key KeyState, and runs the gates in a fixed
 * order: level/toggle, once, every-nth, sampling, burst, min interval, dedup. The message lambda
 * is only invoked after the cheaper gates pass. emitWithState then resets the suppressed counter,
 * merges thread-local context with redacted extras, emits, and stamps the timestamps and last
 * message that later calls compare against. Shared state lives in concurrent maps and atomics;
 * context is per thread.
 */
package com.dormerex.NewTuner.logging

import android.os.Build
import android.util.Log
import java.io.Closeable
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.max

/**
 * Rate-limited logging facade for Android.
 */
object AppLog {

    // ===================== Models =====================

    enum class Level(val pri: Int) { VERBOSE(2), DEBUG(3), INFO(4), WARN(5), ERROR(6), WTF(7) }

    /**
     * thread defaults to the name of the thread that builds the event. suppressedCount carries how
     * many calls on the same key were dropped since the previous emission.
     */
    data class LogEvent(
        val ts: Long,
        val level: Level,
        val tag: String,
        val message: String,
        val throwable: Throwable? = null,
        val thread: String? = Thread.currentThread().name,
        val extras: Map<String, Any?> = emptyMap(),
        val suppressedCount: Int = 0
    )

    // ===================== Public hooks =====================

    fun interface Sink { fun log(e: LogEvent) }

    /**
     * Returns a replacement message and extras map. emitWithState applies it only to the raw
     * message and Opts.extras, not to thread context.
     */
    fun interface Redactor {
        fun redact(message: String, extras: Map<String, Any?>): Pair<String, Map<String, Any?>>

        companion object {
            // Passes both inputs through unchanged; this is Config's default.
            fun identity(): Redactor = Redactor { m, e -> m to e }

            fun simple(): Redactor = SimpleRedactor

            // Masks e-mail addresses and phone numbers in the message and extras
            private object SimpleRedactor : Redactor {
                /**
                 * Matches any run of letters, digits and +_.- followed by @ and a domain-like run,
                 * so it also catches strings that are not real addresses.
                 */
                private val EMAIL = Regex("[A-Za-z0-9+_.-]+@[A-Za-z0-9.-]+")
                /**
                 * Matches exactly 11 digits starting with 1 and a second digit 3 to 9, with no
                 * digit directly before or after. A longer digit run such as 12 digits is left
                 * alone.
                 */
                private val PHONE = Regex("(?<![0-9])(1[3-9][0-9]{9})(?![0-9])") // 宽松中国大陆手机号样式
                override fun redact(message: String, extras: Map<String, Any?>): Pair<String, Map<String, Any?>> {
                    var m = message
                    m = EMAIL.replace(m, "<email>")
                    m = PHONE.replace(m, "<phone>")
                    // Every non-null value is converted with toString and returned as a redacted
                    // String, so typed extras come back as strings. Null values stay null.
                    val e2 = extras.mapValues { (_, v) ->
                        (v?.toString())?.let { s ->
                            EMAIL.replace(s, "<email>").let { PHONE.replace(it, "<phone>") }
                        }
                    }
                    return m to e2
                }
            }
        }
    }

    /**
     * Consulted after the config level check, so it sees only calls at or above minLevel.
     */
    fun interface ToggleProvider {
        fun enabled(tag: String, level: Level): Boolean

        companion object {
            fun acceptAll(): ToggleProvider = ToggleProvider { _, _ -> true }
        }
    }

    // ===================== Config =====================

    data class Config(
        val enabled: Boolean = true,
        val minLevel: Level = Level.DEBUG,
        val tagPrefix: String = "App",
        val defaultMinIntervalMs: Long = 0L,
        val dedupWindowMs: Long = 1200L,
        val burstAllow: Int = 8,
        val burstWindowMs: Long = 1500L,
        val aggSummaryWindowMs: Long = 5000L,
        val sampling: Map<Level, Double> = emptyMap(),
        val redactor: Redactor = Redactor.identity(),
        val sinks: List<Sink> = listOf(AndroidSink()),
        val toggleProvider: ToggleProvider = ToggleProvider.acceptAll()
    )

    // ===================== State =====================

    @Volatile
    @PublishedApi
    internal var cfg: Config = Config()

    /**
     * One instance per rate-limit key. All fields are atomics because several threads can log on
     * the same key at once.
     */
    data class KeyState(
        val lastTs: AtomicLong = AtomicLong(0L),
        val lastMsgTs: AtomicLong = AtomicLong(0L),
        val suppressed: AtomicInteger = AtomicInteger(0),
        val counter: AtomicInteger = AtomicInteger(0),
        val tokens: AtomicInteger = AtomicInteger(0),
        val windowStart: AtomicLong = AtomicLong(0L)
    )

    /**
     * Keyed by Opts.key or "tag:LEVEL", e.g. "Net:DEBUG". Distinct keys each get their own burst,
     * interval, dedup and every-nth state.
     */
    @PublishedApi
    internal val states = ConcurrentHashMap<String, KeyState>()

    /**
     * A key is added only when its message is actually emitted, so a once-call dropped by sampling
     * or burst limits can still fire later.
     */
    @PublishedApi
    internal val onceKeys: MutableSet<String> = Collections.newSetFromMap(ConcurrentHashMap<String, Boolean>())

    /**
     * Per-thread context map. It starts empty on each thread and is merged into every event's
     * extras.
     */
    @PublishedApi
    internal val ctxLocal: ThreadLocal<MutableMap<String, String>> = object : ThreadLocal<MutableMap<String, String>>() {
        override fun initialValue(): MutableMap<String, String> = mutableMapOf()
    }

    /**
     * Holds the raw, pre-redaction message last emitted per key. Dedup compares new messages
     * against it.
     */
    @PublishedApi
    internal val lastMsgMap = ConcurrentHashMap<String, String>()

    // ===================== Public APIs =====================

    fun init(config: Config) { cfg = config }
    /**
     * The setters replace the whole Config with a modified copy, so readers always see a
     * consistent snapshot.
     */
    fun setMinLevel(level: Level) { cfg = cfg.copy(minLevel = level) }
    fun addSink(sink: Sink) { cfg = cfg.copy(sinks = cfg.sinks + sink) }

    /**
     * A null value removes the key instead of storing null.
     */
    fun putContext(key: String, value: String?) {
        if (value == null) ctxLocal.get().remove(key) else ctxLocal.get()[key] = value
    }

    inline fun withContext(map: Map<String, String>, block: () -> Unit) {
        // The old map is copied before merging and restored in finally. Any putContext made inside
        // the block is discarded on exit, even if the block throws.
        val old = HashMap(ctxLocal.get())
        try { ctxLocal.get().putAll(map); block() } finally { ctxLocal.set(old) }
    }

    /**
     * Each level has a two-argument form and an Opts form. Both funnel into log() with a null
     * seed.
     */
    fun v(tag: String, msg: () -> String) = log(Level.VERBOSE, tag, Opts(), null, msg)
    fun v(tag: String, opts: Opts = Opts(), msg: () -> String) = log(Level.VERBOSE, tag, opts, null, msg)

    fun d(tag: String, msg: () -> String) = log(Level.DEBUG, tag, Opts(), null, msg)
    fun d(tag: String, opts: Opts = Opts(), msg: () -> String) = log(Level.DEBUG, tag, opts, null, msg)

    fun i(tag: String, msg: () -> String) = log(Level.INFO, tag, Opts(), null, msg)
    fun i(tag: String, opts: Opts = Opts(), msg: () -> String) = log(Level.INFO, tag, opts, null, msg)

    fun w(tag: String, msg: () -> String) = log(Level.WARN, tag, Opts(), null, msg)
    fun w(tag: String, opts: Opts = Opts(), msg: () -> String) = log(Level.WARN, tag, opts, null, msg)

    fun e(tag: String, msg: () -> String) = log(Level.ERROR, tag, Opts(), null, msg)
    fun e(tag: String, opts: Opts = Opts(), msg: () -> String) = log(Level.ERROR, tag, opts, null, msg)

    fun wtf(tag: String, msg: () -> String) = log(Level.WTF, tag, Opts(), null, msg)
    fun wtf(tag: String, opts: Opts = Opts(), msg: () -> String) = log(Level.WTF, tag, opts, null, msg)

    /** Long-named forms of d, i, w and e, as most callers write them. */
    fun debug(tag: String, opts: Opts = Opts(), msg: () -> String) = d(tag, opts, msg)
    fun info(tag: String, opts: Opts = Opts(), msg: () -> String) = i(tag, opts, msg)
    fun warn(tag: String, opts: Opts = Opts(), msg: () -> String) = w(tag, opts, msg)
    fun error(tag: String, opts: Opts = Opts(), msg: () -> String) = e(tag, opts, msg)

    /**
     * Fires at most once per process for a given key. The key is recorded only when the message is
     * emitted.
     */
    fun once(tag: String, key: String, level: Level = Level.INFO, msg: () -> String) =
        log(level, tag, Opts(onceKey = key), null, msg)

    /**
     * n is clamped to at least 1, so n = 0 or a negative n logs every call.
     */
    fun every(tag: String, n: Int, level: Level = Level.DEBUG, msg: () -> String) =
        log(level, tag, Opts(everyNth = max(1, n)), null, msg)

    /** Forms with the options as named arguments: a plain message, or a lambda after them. */
    fun d(tag: String, msg: String, throwable: Throwable? = null, key: String? = null, minIntervalMs: Long? = null, onceKey: String? = null, extra: Map<String, Any?> = emptyMap()) =
        log(Level.DEBUG, tag, Opts(key, minIntervalMs, onceKey = onceKey, extras = extra, throwable = throwable), null) { msg }
    /**
     * The plain string is wrapped in a lambda so it passes through the same gates. extra becomes
     * Opts.extras and is therefore redacted.
     */
    fun i(tag: String, msg: String, throwable: Throwable? = null, key: String? = null, minIntervalMs: Long? = null, onceKey: String? = null, extra: Map<String, Any?> = emptyMap()) =
        log(Level.INFO, tag, Opts(key, minIntervalMs, onceKey = onceKey, extras = extra, throwable = throwable), null) { msg }
    fun w(tag: String, msg: String, throwable: Throwable? = null, key: String? = null, minIntervalMs: Long? = null, onceKey: String? = null, extra: Map<String, Any?> = emptyMap()) =
        log(Level.WARN, tag, Opts(key, minIntervalMs, onceKey = onceKey, extras = extra, throwable = throwable), null) { msg }
    fun e(tag: String, msg: String, throwable: Throwable? = null, key: String? = null, minIntervalMs: Long? = null, onceKey: String? = null, extra: Map<String, Any?> = emptyMap()) =
        log(Level.ERROR, tag, Opts(key, minIntervalMs, onceKey = onceKey, extras = extra, throwable = throwable), null) { msg }
    fun i(tag: String, throwable: Throwable? = null, key: String? = null, minIntervalMs: Long? = null, msg: () -> String) =
        log(Level.INFO, tag, Opts(key, minIntervalMs, throwable = throwable), null, msg)
    fun w(tag: String, throwable: Throwable? = null, key: String? = null, minIntervalMs: Long? = null, msg: () -> String) =
        log(Level.WARN, tag, Opts(key, minIntervalMs, throwable = throwable), null, msg)

    fun i(tag: String, msg: String, opts: Opts) = log(Level.INFO, tag, opts, null) { msg }

    /** Logs at [level] under [tag] with [opts]. */
    fun d(tag: String, level: Level, opts: Opts, msg: () -> String) = log(level, tag, opts, null, msg)

    // ===================== Timing / Scope =====================

    inline fun <T> time(
        tag: String,
        label: String,
        level: Level = Level.DEBUG,
        thresholdMs: Long = 0L,
        opts: Opts = Opts(),
        block: () -> T
    ): T {
        // Wall-clock timing. With the default thresholdMs of 0, every run is logged.
        val start = System.currentTimeMillis()
        val out = try {
            block()
        } catch (t: Throwable) {
            val took = System.currentTimeMillis() - start
            if (took >= thresholdMs) {
                // Defaulting the key to "time:<label>" gives each label its own rate-limit state
                // rather than sharing "tag:LEVEL".
                val key = opts.key ?: "time:$label"
                log(level, tag, opts.copy(key = key), opts) { "$label took ${took}ms" }
            }
            throw t
        }
        val took = System.currentTimeMillis() - start
        if (took >= thresholdMs) {
            val key = opts.key ?: "time:$label"
            log(level, tag, opts.copy(key = key), opts) { "$label took ${took}ms" }
        }
        return out
    }

    fun scope(
        tag: String,
        label: String,
        level: Level = Level.DEBUG,
        thresholdMs: Long = 0L,
        opts: Opts = Opts()
    ): Closeable {
        // The clock starts when scope() is called, not when the Closeable is first used.
        val start = System.currentTimeMillis()
        return Closeable {
            val took = System.currentTimeMillis() - start
            if (took >= thresholdMs) {
                // Each close() logs again measured from the same start, so closing twice reports
                // two growing durations.
                val key = opts.key ?: "scope:$label"
                log(level, tag, opts.copy(key = key), opts) { "$label took ${took}ms" }
            }
        }
    }

    // ===================== Core engine =====================

    inline fun log(
        level: Level,
        tag: String,
        opts: Opts = Opts(),
        seed: Any?,
        message: () -> String
    ) {
        // A single local snapshot keeps all gates in this call on one config, even if init or a
        // setter runs concurrently.
        val cfg = this.cfg
        // Levels compare by priority. With minLevel DEBUG (3), VERBOSE (2) is dropped.
        if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled(tag, level)) return

        val now = System.currentTimeMillis()
        val key = opts.key ?: "$tag:${level.name}"
        // A new state starts with a full bucket of burstAllow tokens and its window opened now.
        val st = states.getOrPut(key) {
            KeyState(
                lastTs = AtomicLong(0L),
                tokens = AtomicInteger(cfg.burstAllow),
                windowStart = AtomicLong(now)
            )
        }

        // once
        opts.onceKey?.let { k -> if (k in onceKeys) return }

        // every-nth
        opts.everyNth?.let { n -> if (st.counter.incrementAndGet() % max(1, n) != 0) return }

        // sampling
        val sampleProb = opts.sample ?: cfg.sampling[level]
        // Values outside 0..1 are ignored and the call proceeds. With p = 0.25, a draw above 0.25
        // returns, so about three quarters of calls are dropped.
        if (sampleProb != null && sampleProb in 0.0..1.0 && ThreadLocalRandom.current().nextDouble() > sampleProb) return

        // burst limiting
        if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0) {
            // Fixed window per key. With burstAllow 8 and burstWindowMs 1500, eight calls pass.
            // The ninth sees 0, decrements to -1, is restored to 0 and counted as suppressed. Once
            // 1500 ms have passed since windowStart, the bucket refills to 8.
            val w = st.windowStart.get()
            if (now - w >= cfg.burstWindowMs) {
                st.windowStart.set(now)
                st.tokens.set(cfg.burstAllow)
            }
            if (st.tokens.getAndDecrement() <= 0) {
                st.tokens.incrementAndGet()
                st.suppressed.incrementAndGet()
                return
            }
        }

        // min interval
        val minInt = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
        // lastTs starts at 0, so the first call on a key always passes. Later calls closer than
        // minInt to the last emission are counted as suppressed.
        if (minInt > 0) {
            val last = st.lastTs.get()
            if (now - last < minInt) {
                st.suppressed.incrementAndGet()
                return
            }
        }

        // dedup
        if (cfg.dedupWindowMs > 0) {
            val lastMsgTs = st.lastMsgTs.get()
            // lastMsgTs starts at 0, so the dedup path is taken only within dedupWindowMs of a
            // previous emission on this key. With 1200 ms, a repeat 1200 ms later is still
            // compared, while one at 1201 ms is not.
            if (now - lastMsgTs <= cfg.dedupWindowMs) {
                val msg = message()
                // Only an exact repeat of the last raw message is dropped. A different message
                // within the window is emitted and becomes the new comparison value.
                if (msg == lastMsgMap[key]) { st.suppressed.incrementAndGet(); return }
                // add returns false if another thread has already emitted this once-key since the
                // earlier check, so only one emission wins.
                opts.onceKey?.let { k -> if (!onceKeys.add(k)) return }
                emitWithState(level, tag, opts, now, st, key, msg)
                return
            }
        }

        // Outside the dedup window, the message is built and emitted without comparison.
        val msg = message()
        opts.onceKey?.let { k -> if (!onceKeys.add(k)) return }
        emitWithState(level, tag, opts, now, st, key, msg)
    }

    @PublishedApi
    internal fun emitWithState(
        level: Level,
        tag: String,
        opts: Opts,
        now: Long,
        st: KeyState,
        key: String,
        rawMsg: String
    ) {
        // Reading and zeroing in one step hands each suppressed call to exactly one event.
        val suppressed = st.suppressed.getAndSet(0)
        val ctx = ctxLocal.get().toMap()
        // Reads the live cfg, not the snapshot taken in log().
        val (msg, red) = cfg.redactor.redact(rawMsg, opts.extras)
        // In ctx + red, redacted extras win over context entries with the same key.
        val e = LogEvent(
            ts = now,
            level = level,
            tag = tagFor(tag),
            message = msg,
            throwable = opts.throwable,
            thread = Thread.currentThread().name,
            extras = ctx + red,
            suppressedCount = suppressed
        )
        // Timestamps and the last message are updated only after the sinks return.
        emit(e)
        st.lastTs.set(now)
        st.lastMsgTs.set(now)
        lastMsgMap[key] = rawMsg
    }

    @PublishedApi
    internal fun tagFor(tag: String): String {
        // With prefix "App" and tag "Net" the result is "App:Net". A blank prefix leaves the tag
        // as given.
        val tagPrefix = cfg.tagPrefix
        return truncateUtf8(
            if (tagPrefix.isBlank()) tag else "$tagPrefix:$tag",
            if (Build.VERSION.SDK_INT >= 26) Int.MAX_VALUE else 23
        )
    }

    /**
     * Each sink is isolated by runCatching, so a throwing sink neither stops later sinks nor
     * reaches the caller.
     */
    @PublishedApi
    internal fun emit(e: LogEvent) { cfg.sinks.forEach { runCatching { it.log(e) } } }

    // ===================== Options =====================

    data class Opts(
        val key: String? = null,          // transient state key (per-tag:level if null)
        val minIntervalMs: Long? = null,  // minimal interval between same-key emissions
        val sample: Double? = null,       // 0.0..1.0 sampling probability
        val everyNth: Int? = null,        // emit only every Nth call
        val onceKey: String? = null,      // emit once ever for this key
        val extras: Map<String, Any?> = emptyMap(), // structured kv context
        val throwable: Throwable? = null  // optional stack
    )

    // ===================== Default Sinks =====================

    class AndroidSink : Sink {
        override fun log(e: LogEvent) {
            val tag = e.tag
            // A nonzero count is appended, e.g. "retry (suppressed=3)", telling the reader how
            // many calls were dropped before this one.
            val msg = if (e.suppressedCount > 0) "${e.message}  (suppressed=${e.suppressedCount})" else e.message
            val t = e.throwable
            // Each Level maps to the matching android.util.Log call; WTF goes to Log.wtf.
            when (e.level) {
                Level.VERBOSE -> Log.v(tag, msg, t)
                Level.DEBUG   -> Log.d(tag, msg, t)
                Level.INFO    -> Log.i(tag, msg, t)
                Level.WARN    -> Log.w(tag, msg, t)
                Level.ERROR   -> Log.e(tag, msg, t)
                Level.WTF     -> Log.wtf(tag, msg, t)
            }
        }
    }

    // ===================== Utils =====================

    @PublishedApi
    internal fun truncateUtf8(s: String, maxBytes: Int): String {
        val bytes = s.toByteArray(Charsets.UTF_8)
        // Strings already within the byte limit are returned as-is without copying.
        if (bytes.size <= maxBytes) return s
        val sb = StringBuilder()
        var i = 0
        // Walks whole code points, so surrogate pairs and multi-byte characters are never split.
        // "App:" plus 30 ASCII characters (34 bytes) with a limit of 23 keeps the first 23
        // characters. A 3-byte character that would reach byte 24 is dropped whole.
        while (i < s.length) {
            val cp = s.codePointAt(i)
            val piece = String(Character.toChars(cp))
            // Re-encodes the whole prefix on each step to measure its byte length, so cost grows
            // with the square of the kept length.
            val newBytes = (sb.toString() + piece).toByteArray(Charsets.UTF_8)
            if (newBytes.size > maxBytes) break
            sb.append(piece)
            i += Character.charCount(cp)
        }
        return sb.toString()
    }

    /**
     * Does nothing here; AndroidSink writes each event immediately.
     */
    fun flush() { /* no-op */ }
}
