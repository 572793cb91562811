/*
 * Runs a batch preset import by draining importQueue one entry at a time. An entry is skipped if
 * its file hash is already known, imported as a copy if the repository finds no equivalent preset,
 * or resolved with the remembered conflict action. If no action is remembered, the loop stores the
 * conflict, clears busy, shows a dialog and returns, so the import continues only when
 * processNextImportStep is called again. importStats, existingImportHashSet and cachedPresets
 * carry state across those calls. When the queue is empty, a summary passes through a rate-limited
 * log gate, a toast reports the counts, refresh runs and busy is cleared.
 */
package com.dormerex.NewTuner.ui.settings

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import com.dormerex.NewTuner.data.SettingsPresetsRepository
import com.dormerex.NewTuner.logging.AppLog
import java.util.ArrayDeque
import java.util.concurrent.ConcurrentMap
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

class SettingsPresetsViewModel(app: Application) : AndroidViewModel(app) {

    private val repo = SettingsPresetsRepository(app)

    private companion object {}

    /**
     * Choices for an incoming entry that matches an existing preset: SKIP writes nothing and
     * counts skippedEquivalent, COPY stores a new preset, UPDATE overwrites the matched one.
     */
    enum class ConflictAction {
        SKIP,
        COPY,
        UPDATE
    }

    private val _ui = MutableStateFlow(UiState())
    private val _dialog = MutableStateFlow<DialogState>(DialogState.None)
    /**
     * With no replay, an event emitted while nobody collects is lost; the single buffer slot lets
     * the non-suspending tryEmit succeed once while a collector lags.
     */
    private val _events = MutableSharedFlow<UiEvent>(extraBufferCapacity = 1)


    @Volatile private var importQueue: ArrayDeque<SettingsPresetsRepository.ImportEntry> = ArrayDeque()
    @Volatile private var cachedPresets: List<SettingsPresetsRepository.SettingsPreset> = emptyList()
    /**
     * Null means each conflict opens a dialog; a non-null value is applied to every later conflict
     * in the batch without asking.
     */
    @Volatile private var importAutoAction: ConflictAction? = null
    @Volatile private var pendingImportConflict: DialogState.ImportConflict? = null
    /**
     * Hashes known for this batch; an entry whose sha256Hex is here is counted as skippedHash
     * before any equivalence check.
     */
    @Volatile private var existingImportHashSet: MutableSet<String> = mutableSetOf()
    @Volatile private var importStats: ImportStats = ImportStats()

    private suspend fun processNextImportStep() {
        while (true) {
            val next = importQueue.pollFirst() ?: break

            // The hash test comes first, so byte-identical files never reach
            // pickBestEquivalentHit.
            if (existingImportHashSet.contains(next.sha256Hex)) {
                importStats.skippedHash++
                continue
            }

            // Loaded lazily; if the repository has no presets the list stays empty and is re-read
            // for each entry.
            if (cachedPresets.isEmpty()) {
                cachedPresets = repo.listPresets()
            }

            val hit = repo.pickBestEquivalentHit(
                presets = cachedPresets,
                incomingItems = next.parsedItems
            )

            // No equivalent preset: store a copy, remember its hash, and reload the list so later
            // entries in the same batch can match the new preset.
            if (hit == null) {
                repo.importAsCopy(next)
                importStats.imported++

                existingImportHashSet.add(next.sha256Hex)
                cachedPresets = repo.listPresets()
                continue
            }

            // Read once into a local so one value governs this entry.
            val mode = importAutoAction
            if (mode != null) {
                applyImportAction(
                    action = mode,
                    entry = next,
                    updateTargetId = hit.preset.id
                )
                // Reloaded because COPY and UPDATE change the stored presets.
                cachedPresets = repo.listPresets()
                continue
            }

            val conflictLog = AppLog
            // Kept as a lambda so the text is only built when the gate below decides to emit or
            // compare it.
            val conflictMessage = {
                "import conflict need user decision incoming=${next.parsedName} targetId=${hit.preset.id} targetName=${hit.preset.name}"
            }
            val conflictLevel = AppLog.Level.WARN
            val conflictOpts = AppLog.Opts()
            val conflictCfg = conflictLog.cfg
            // Rate-limited logging: enable checks, once keys, every-nth, sampling,
            // burst tokens, minimum interval and duplicate suppression.
            run {
                if (conflictCfg.enabled && conflictLevel.pri >= conflictCfg.minLevel.pri &&
                    conflictCfg.toggleProvider.enabled("PresetsVM", conflictLevel)
                ) {
                    val now = System.currentTimeMillis()
                    val key = conflictOpts.key ?: "PresetsVM:${conflictLevel.name}"
                    @Suppress("UNCHECKED_CAST")
                    val states = conflictLog.states as ConcurrentMap<String, AppLog.KeyState>
                    // putIfAbsent makes concurrent first callers share one state object; a fresh
                    // state starts with a full burst allowance.
                    val state = states[key] ?: AppLog.KeyState(
                        tokens = AtomicInteger(conflictCfg.burstAllow),
                        windowStart = AtomicLong(now)
                    ).let { states.putIfAbsent(key, it) ?: it }
                    val onceKey = conflictOpts.onceKey
                    // add returns false once the key is present, so a once key lets only its first
                    // message through.
                    if (onceKey != null && !AppLog.onceKeys.add(onceKey)) return@run
                    val everyNth = conflictOpts.everyNth
                    // For example, everyNth = 3 passes only the 3rd, 6th, … calls; maxOf keeps
                    // zero or negative values from dividing by zero.
                    if (everyNth != null && state.counter.incrementAndGet() % maxOf(1, everyNth) != 0) return@run
                    val sample = conflictOpts.sample ?: conflictCfg.sampling[conflictLevel]
                    // A sample of 0.25 passes about one call in four; values outside 0..1 disable
                    // sampling.
                    if (sample != null && sample >= 0.0 && sample <= 1.0 &&
                        ThreadLocalRandom.current().nextDouble() > sample
                    ) return@run
                    // Token bucket: with burstAllow 5 and a 1000 ms window, five calls pass; the
                    // sixth drives tokens to -1, is restored to 0 and counted as suppressed until
                    // the window elapses and tokens refill.
                    if (conflictCfg.burstAllow > 0 && conflictCfg.burstWindowMs > 0L) {
                        if (now - state.windowStart.get() >= conflictCfg.burstWindowMs) {
                            state.windowStart.set(now)
                            state.tokens.set(conflictCfg.burstAllow)
                        }
                        if (state.tokens.getAndDecrement() <= 0) {
                            state.tokens.incrementAndGet()
                            state.suppressed.incrementAndGet()
                            return@run
                        }
                    }
                    val minInterval = conflictOpts.minIntervalMs ?: conflictCfg.defaultMinIntervalMs
                    // Checked against the last emission time; a hit is suppressed without building
                    // the message.
                    if (minInterval > 0L && now - state.lastTs.get() < minInterval) {
                        state.suppressed.incrementAndGet()
                    } else if (conflictCfg.dedupWindowMs > 0L &&
                        now - state.lastMsgTs.get() <= conflictCfg.dedupWindowMs
                    ) {
                        val msg = conflictMessage()
                        // Inside the dedup window, only text equal to the last emitted message for
                        // this key is suppressed.
                        if (msg == conflictLog.lastMsgMap[key]) {
                            state.suppressed.incrementAndGet()
                        } else {
                            conflictLog.emitWithState(conflictLevel, "PresetsVM", conflictOpts, now, state, key, msg)
                        }
                    } else {
                        conflictLog.emitWithState(
                            conflictLevel, "PresetsVM", conflictOpts, now, state, key, conflictMessage()
                        )
                    }
                }
            }

            // Carries the pending entry and the matched preset's id, name and creation time for
            // the dialog.
            val conflict = DialogState.ImportConflict(
                next,
                hit.preset.id,
                hit.preset.name,
                hit.preset.createdAt
            )
            pendingImportConflict = conflict
            // Busy is cleared so the dialog can be acted on while the remaining entries wait in
            // the queue.
            _ui.value = _ui.value.copy(busy = false)
            _dialog.value = conflict
            return
        }

        // Captured once so the log and the toast report the same counts.
        val st = importStats
        val log = AppLog
        val message = {
            "preset import finished imported=${st.imported} updated=${st.updated} skippedHash=${st.skippedHash} skippedEquivalent=${st.skippedEquivalent} playlistImported=${st.playlistImported} playlistSkippedSame=${st.playlistSkippedSame} playlistRenamed=${st.playlistRenamed}"
        }
        val level = AppLog.Level.INFO
        val opts = AppLog.Opts()
        val cfg = log.cfg
        // Rate-limited logging: enable checks, once keys, every-nth, sampling,
        // burst tokens, minimum interval and duplicate suppression.
        run {
            // Same gate as the conflict log, here keyed PresetsVM:INFO unless opts gives a key.
            if (cfg.enabled && level.pri >= cfg.minLevel.pri &&
                cfg.toggleProvider.enabled("PresetsVM", level)
            ) {
                val now = System.currentTimeMillis()
                val key = opts.key ?: "PresetsVM:${level.name}"
                @Suppress("UNCHECKED_CAST")
                val states = log.states as ConcurrentMap<String, AppLog.KeyState>
                val state = states[key] ?: AppLog.KeyState(
                    tokens = AtomicInteger(cfg.burstAllow),
                    windowStart = AtomicLong(now)
                ).let { states.putIfAbsent(key, it) ?: it }
                val onceKey = opts.onceKey
                if (onceKey != null && !AppLog.onceKeys.add(onceKey)) return@run
                val everyNth = opts.everyNth
                if (everyNth != null && state.counter.incrementAndGet() % maxOf(1, everyNth) != 0) return@run
                val sample = opts.sample ?: cfg.sampling[level]
                if (sample != null && sample >= 0.0 && sample <= 1.0 &&
                    ThreadLocalRandom.current().nextDouble() > sample
                ) return@run
                if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                    if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                        state.windowStart.set(now)
                        state.tokens.set(cfg.burstAllow)
                    }
                    if (state.tokens.getAndDecrement() <= 0) {
                        state.tokens.incrementAndGet()
                        state.suppressed.incrementAndGet()
                        return@run
                    }
                }
                val minInterval = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
                if (minInterval > 0L && now - state.lastTs.get() < minInterval) {
                    state.suppressed.incrementAndGet()
                } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
                    val msg = message()
                    if (msg == log.lastMsgMap[key]) {
                        state.suppressed.incrementAndGet()
                    } else {
                        log.emitWithState(level, "PresetsVM", opts, now, state, key, msg)
                    }
                } else {
                    log.emitWithState(level, "PresetsVM", opts, now, state, key, message())
                }
            }
        }

        // The tryEmit result is ignored, so a toast the flow does not accept is dropped.
        _events.tryEmit(
            UiEvent.Toast(
                "导入完成：预设新增${st.imported}，更新${st.updated}，文件重复跳过${st.skippedHash}，配置一致跳过${st.skippedEquivalent}；播放列表新增${st.playlistImported}，同名且内容一致跳过${st.playlistSkippedSame}，同名但不同已重命名${st.playlistRenamed}"
            )
        )

        // Busy is cleared only after refresh has been called.
        refresh()
        _ui.value = _ui.value.copy(busy = false)
    }

    /**
     * Applies one conflict decision to one entry and keeps importStats and the hash set in step
     * with what was written; it does not reload cachedPresets.
     */
    private fun applyImportAction(
        action: ConflictAction,
        entry: SettingsPresetsRepository.ImportEntry,
        updateTargetId: String
    ) {
        when (action) {
            ConflictAction.SKIP -> {
                importStats.skippedEquivalent++
            }

            ConflictAction.COPY -> {
                repo.importAsCopy(entry)
                importStats.imported++
                existingImportHashSet.add(entry.sha256Hex)
            }

            ConflictAction.UPDATE -> {
                // The old file's hash is dropped because its content is being replaced; if the
                // file is missing or fails to read, the hash is null and the set is left as it is.
                val oldFile = repo.presetFile(updateTargetId)
                val oldHash = runCatching {
                    if (oldFile.exists()) repo.sha256Hex(oldFile.readBytes()) else null
                }.getOrNull()

                if (oldHash != null) {
                    existingImportHashSet.remove(oldHash)
                }

                repo.importUpdateExisting(
                    targetId = updateTargetId,
                    entry = entry
                )
                // The incoming hash is added so a later identical file in the batch is skipped by
                // hash.
                importStats.updated++
                existingImportHashSet.add(entry.sha256Hex)
            }
        }
    }

}
