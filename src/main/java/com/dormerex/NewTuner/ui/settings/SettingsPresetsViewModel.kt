/*
 * Backs the settings-presets screen: it lists built-in and user presets, marks which user preset
 * matches the current preferences, and runs apply, save, rename, delete, import and export on IO
 * coroutines. Screen state goes out through three streams: ui for the lists and busy text, dialog
 * for the one open dialog, and events for toasts. Actions that need a user decision first show a
 * DialogState and keep their inputs in volatile pending fields, which a later call such as
 * confirmImportSelection, resolveSaveConflict or resolveImportConflict picks up. A file import has
 * two phases: importFromFile scans the package and offers a choice of contents, then
 * confirmImportSelection drains a queue of preset entries that pauses on each unresolved conflict.
 * Each emission of the preferences DataStore triggers refresh, which on success rebuilds the whole
 * UiState.
 */
package com.dormerex.NewTuner.ui.settings

import android.app.Application
import android.content.ContentResolver
import android.net.Uri
import android.provider.DocumentsContract
import android.util.Log
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dormerex.NewTuner.data.SettingsPresetsRepository
import com.dormerex.NewTuner.logging.AppLog
import java.io.ByteArrayOutputStream
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.ArrayDeque
import java.util.concurrent.ConcurrentMap
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Takes the preferences DataStore from outside; that same store is read to find the matched
 * preset, written when a preset is applied, and observed to trigger refresh.
 */
class SettingsPresetsViewModel(
    app: Application,
    private val prefsDataStore: DataStore<Preferences>
) : AndroidViewModel(app) {

    private companion object {
        /**
         * Tag for logEvent and several AppLog calls; other paths pass the literal "PresetsVM",
         * which is the same text, so all of them share the same AppLog key state.
         */
        private const val TAG = "PresetsVM"
    }

    /**
     * Answer to a conflict, shared by save and import: SKIP keeps the existing preset, COPY adds
     * the incoming one as a new preset, UPDATE overwrites the existing preset it matched.
     */
    enum class ConflictAction {
        SKIP,
        COPY,
        UPDATE
    }

    /**
     * Set when the user picks apply-to-all in an import conflict; while non-null, later conflicts
     * in the same run are answered without a dialog. confirmImportSelection resets it to null at
     * the start of each run.
     */
    @Volatile
    private var importAutoAction: ConflictAction? = null

    /**
     * The import conflict on screen right now; resolveImportConflict reads and clears it, so a
     * second call for the same dialog returns early.
     */
    @Volatile
    private var pendingImportConflict: DialogState.ImportConflict? = null

    /**
     * Save conflict waiting for resolveSaveConflict; it is cleared before the chosen action runs,
     * so each conflict is handled once.
     */
    @Volatile
    private var pendingSaveConflict: DialogState.SaveConflict? = null

    /**
     * Built on the application context rather than a screen context.
     */
    private val repo = SettingsPresetsRepository(app.applicationContext)

    /**
     * refresh replaces this state whole, which also clears busyText, while the other actions
     * change single fields through update.
     */
    internal val _ui = MutableStateFlow(UiState())
    val ui: StateFlow<UiState> = _ui.asStateFlow()

    /**
     * At most one dialog at a time, and null means none; setting a new value replaces whatever
     * dialog was open.
     */
    private val _dialog = MutableStateFlow<DialogState?>(null)
    val dialog: StateFlow<DialogState?> = _dialog.asStateFlow()

    /**
     * No replay and one buffered slot, so tryEmit returns at once. With the default SUSPEND
     * overflow, a toast sent while the slot is full is dropped rather than waited for, and a toast
     * sent while nothing collects is lost.
     */
    private val _events = MutableSharedFlow<UiEvent>(extraBufferCapacity = 1)
    val events: SharedFlow<UiEvent> = _events.asSharedFlow()

    /**
     * The zone is attached because an Instant has no calendar fields; without withZone, formatting
     * an Instant with this pattern throws.
     */
    private val fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")
        .withZone(ZoneId.systemDefault())

    /**
     * Last custom preset list seen by refresh or by the import loop. applyPreset looks here before
     * it asks the repository, and the import loop compares incoming entries against it.
     */
    @Volatile
    internal var cachedPresets: List<SettingsPresetsRepository.SettingsPreset> = emptyList()

    /**
     * Last system preset list from refresh; applyPreset searches it first for SYSTEM presets.
     */
    @Volatile
    private var cachedSystemPresets: List<SettingsPresetsRepository.SettingsPreset> = emptyList()

    /**
     * Preset entries still to process in the current import run. processNextImportStep takes them
     * from the head and leaves the rest here while a conflict dialog is open.
     */
    @Volatile
    private var importQueue = ArrayDeque<SettingsPresetsRepository.ImportEntry>()

    /**
     * Scan results kept between importFromFile and confirmImportSelection; both lists are emptied
     * once the user confirms or cancels.
     */
    @Volatile
    private var pendingImportPresetEntries: List<SettingsPresetsRepository.ImportEntry> = emptyList()

    @Volatile
    private var pendingImportPlaylistEntries: List<SettingsPresetsRepository.PlaylistEntry> = emptyList()

    /**
     * SHA-256 hex digests of the bytes of existing preset files, plus those of entries written
     * during this run; an incoming entry whose digest is in this set is skipped as a file
     * duplicate.
     */
    @Volatile
    private var existingImportHashSet: MutableSet<String> = LinkedHashSet()

    /**
     * Counters for the current import run, reported in the final toast; a fresh instance replaces
     * it at the start of each run.
     */
    @Volatile
    private var importStats = ImportStats()

    /**
     * Starts watching preferences and loads the lists once. Because DataStore emits its current
     * value to a new collector, refresh also runs again from that first emission.
     */
    init {
        AppLog.i(TAG) { "init SettingsPresetsViewModel" }
        observePrefsChanges()
        refresh()
    }

    // Log-safe form of a URI: scheme, authority and last path segment only.
    private fun Uri.safeLog(): String {
        // Missing parts become "-", so a URI without an authority still logs in the same
        // three-part shape.
        val scheme = scheme ?: "-"
        val authority = authority ?: "-"
        val last = lastPathSegment ?: "-"
        return "$scheme://$authority/$last"
    }

    private fun observePrefsChanges() {
        // collectLatest would cancel a slow block when a new value arrives, but refresh only
        // launches its own coroutine and returns, so each emission starts an independent refresh.
        viewModelScope.launch(Dispatchers.IO) {
            prefsDataStore.data
                .collectLatest {
                    refresh()
                }
        }
    }


    /**
     * Tells applyPreset which cache and which repository list to search.
     */
    enum class PresetSource { SYSTEM, CUSTOM }

    /**
     * Row for a user preset; matched is true only for the id that computeMatchedPresetId returns
     * for the current preferences.
     */
    data class PresetItemUi(
        val id: String,
        val name: String,
        val createdAt: Long,
        val subtitle: String,
        val matched: Boolean
    )

    /**
     * Row for a built-in preset; its subtitle comes from buildSystemSubtitle.
     */
    data class SystemPresetItemUi(
        val id: String,
        val name: String,
        val subtitle: String
    )

    /**
     * loading starts as true, so the screen shows progress until the first refresh finishes; a
     * non-null busyText means a long action is running.
     */
    data class UiState(
        val loading: Boolean = true,
        val busyText: String? = null,
        val systemItems: List<SystemPresetItemUi> = emptyList(),
        val items: List<PresetItemUi> = emptyList()
    )

    sealed class UiEvent {
        data class Toast(
            val msg: String
        ) : UiEvent()
    }

    /**
     * Mutable counters in a data class; the same instance is increased by processNextImportStep
     * and applyImportAction across pauses for conflict dialogs.
     */
    data class ImportStats(
        var imported: Int = 0,
        var skippedHash: Int = 0,
        var skippedEquivalent: Int = 0,
        var updated: Int = 0,
        var playlistImported: Int = 0,
        var playlistSkippedSame: Int = 0,
        var playlistRenamed: Int = 0
    )

    /**
     * Each subclass is one dialog the screen can show, and its payload carries what the follow-up
     * action needs.
     */
    sealed class DialogState {
        data object Create : DialogState()
        data class ConfirmDelete(val presetId: String) : DialogState()
        data class EditTitle(val presetId: String, val currentName: String) : DialogState()
        data class ConfirmApply(val source: PresetSource, val presetId: String) : DialogState()

        /**
         * Offered when a new preset would equal a saved one: COPY uses inputName, and UPDATE uses
         * the target id and name.
         */
        data class SaveConflict(
            val inputName: String,
            val incomingItems: Map<String, SettingsPresetsRepository.PresetValue>,
            val updateTargetId: String,
            val updateTargetName: String,
            val updateTargetCreatedAt: Long,
        ) : DialogState()

        /**
         * Lets the user pick which parts of a scanned package to import; the counts are the sizes
         * of the two scan lists.
         */
        data class ImportSelectContents(
            val hasPresets: Boolean,
            val presetCount: Int,
            val hasPlaylist: Boolean,
            val playlistCount: Int,
        ) : DialogState()

        /**
         * One import entry that matched an existing preset; the target fields name the preset that
         * an UPDATE would overwrite.
         */
        data class ImportConflict(
            val entry: SettingsPresetsRepository.ImportEntry,
            val updateTargetId: String,
            val updateTargetName: String,
            val updateTargetCreatedAt: Long,
        ) : DialogState()
    }


    /**
     * Builds the two-line subtitle of a system preset from four known keys. A missing key or a
     * value of another type shows as "-": a4_hz stored as IntV 440 gives "440Hz", while a4_hz
     * stored as a string gives "-".
     */
    private fun buildSystemSubtitle(items: Map<String, SettingsPresetsRepository.PresetValue>): String {
        // Safe casts return null for any other value type instead of throwing.
        fun strOf(
            map: Map<String, SettingsPresetsRepository.PresetValue>,
            key: String,
        ): String? = (map[key] as? SettingsPresetsRepository.PresetValue.Str)?.v

        fun intOf(
            map: Map<String, SettingsPresetsRepository.PresetValue>,
            key: String,
        ): Int? = (map[key] as? SettingsPresetsRepository.PresetValue.IntV)?.v

        val a4 = intOf(items, "a4_hz")?.let { "${it}Hz" } ?: "-"
        val damp = strOf(items, "damping_mode") ?: "-"
        val temper = strOf(items, "temperament_name") ?: "-"
        val trans = strOf(items, "transpose_label") ?: "-"
        return "标准音 $a4 · 阻尼 $damp\n音律 $temper · 移调 $trans"
    }

    /**
     * Local time to the second in yyyyMMdd_HHmmss form, so two exports within the same second get
     * the same name.
     */
    private fun buildExportFileName(): String {
        val ts = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")
            .withZone(ZoneId.systemDefault())
            .format(Instant.now())
        return "NewTuner_presets_$ts.ntp"
    }

    /**
     * Returns a writable document in the picked folder. It first tries to create one; if that
     * throws or returns null, it looks for an existing child with the same name, ignoring case,
     * and returns that. It returns null when neither works.
     */
    private suspend fun createFileInTree(resolver: ContentResolver, treeUri: Uri, displayName: String): Uri? {
        return kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            // 使用传入的 displayName，不自动加扩展名
            val candidateName = displayName

            // A URI that is not a tree URI makes getTreeDocumentId throw; runCatching turns that
            // into null, so the method falls through to the final null.
            val treeDocId = runCatching { DocumentsContract.getTreeDocumentId(treeUri) }.getOrNull()
            val parentDocUri = if (!treeDocId.isNullOrBlank()) {
                DocumentsContract.buildDocumentUriUsingTree(treeUri, treeDocId)
            } else {
                null
            }

            if (parentDocUri != null) {
                try {
                    // The document is created with a generic binary MIME type under the exact name
                    // passed in.
                    val created = DocumentsContract.createDocument(
                        resolver,
                        parentDocUri,
                        "application/octet-stream",
                        candidateName,
                    )
                    if (created != null) return@withContext created
                } catch (e: Exception) {
                    Log.w("SettingsPresetsVM", "createDocument failed: tree=$treeUri candidate=$candidateName", e)
                }

                // Fallback path. Only the id and display name are projected, in that order, so
                // getString(0) is the id and getString(1) is the name.
                val queryUri = DocumentsContract.buildChildDocumentsUriUsingTree(treeUri, treeDocId)
                runCatching {
                    resolver.query(
                        queryUri,
                        arrayOf(
                            DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                            DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                        ),
                        null,
                        null,
                        null,
                    )?.use { cursor ->
                        var existingId: String? = null
                        // The first case-insensitive match wins; for example, a child named
                        // newtuner_presets_x.NTP matches NewTuner_presets_x.ntp.
                        while (cursor.moveToNext()) {
                            val name = cursor.getString(1)
                            if (name.equals(candidateName, ignoreCase = true)) {
                                existingId = cursor.getString(0)
                                break
                            }
                        }
                        if (!existingId.isNullOrBlank()) {
                            // Returning from inside use still closes the cursor, because use
                            // closes it in a finally block.
                            return@withContext DocumentsContract.buildDocumentUriUsingTree(treeUri, existingId)
                        }
                    }
                }.onFailure { e ->
                    Log.w("SettingsPresetsVM", "query child failed: tree=$treeUri candidate=$candidateName", e)
                }
            }

            // Reached when the tree has no document id, or when creation failed and no child name
            // matched.
            Log.w("SettingsPresetsVM", "createFileInTree all failed: tree=$treeUri candidate=$candidateName")
            null
        }
    }

    /**
     * Reloads both preset lists, finds the matched user preset against one preferences snapshot,
     * and publishes a fresh UiState. On failure the old lists stay, loading is cleared and a toast
     * is sent.
     */
    fun refresh() {
        viewModelScope.launch(Dispatchers.IO) {
            // Throttled log: once-key, every-nth, sampling, burst tokens, min interval and dedup checks.
            run<Unit> startLog@{
                val message = { "refresh start" }
                val level = AppLog.Level.INFO
                val opts = AppLog.Opts()
                val cfg = AppLog.cfg
                // Cheapest checks come first: the global switch, the minimum level and the per-tag
                // toggle, before any key state is touched.
                if (!cfg.enabled || level.pri < cfg.minLevel.pri ||
                    !cfg.toggleProvider.enabled("PresetsVM", level)
                ) return@startLog
                val now = System.currentTimeMillis()
                // When Opts carries no key, every INFO line of this tag uses one key, so their
                // burst, interval and dedup limits are counted together.
                val key = opts.key ?: "PresetsVM:${level.name}"
                val states: ConcurrentMap<String, AppLog.KeyState> = AppLog.states
                // Two threads may both build a state; putIfAbsent keeps the first one stored, and
                // both threads continue with that stored instance.
                val state = states[key] ?: run {
                    val created = AppLog.KeyState(
                        tokens = AtomicInteger(cfg.burstAllow),
                        windowStart = AtomicLong(now)
                    )
                    states.putIfAbsent(key, created) ?: created
                }
                val onceKey = opts.onceKey
                // A once-key logs only the first time it is added to the shared set; every later
                // call with that key returns here.
                if (onceKey != null && !AppLog.onceKeys.add(onceKey)) return@startLog
                val everyNth = opts.everyNth
                // Counter modulo N: with everyNth = 3, calls 1 and 2 return and call 3 logs.
                // maxOf(1, …) keeps a zero or negative N from causing a division by zero.
                if (everyNth != null && state.counter.incrementAndGet() % maxOf(1, everyNth) != 0) return@startLog
                val sample = opts.sample ?: cfg.sampling[level]
                // A rate outside 0..1 is ignored. With sample = 0.25, a random draw above 0.25
                // drops the line, so about a quarter of the calls pass.
                if (sample != null && sample >= 0.0 && sample <= 1.0 &&
                    ThreadLocalRandom.current().nextDouble() > sample
                ) return@startLog
                // Token bucket per key. With burstAllow = 3 and a 1000 ms window, the first three
                // calls in the window log. The fourth takes the count to -1, puts it back to 0 and
                // counts as suppressed. 1000 ms after windowStart, the window restarts with 3
                // tokens.
                if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                    if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                        state.windowStart.set(now)
                        state.tokens.set(cfg.burstAllow)
                    }
                    if (state.tokens.getAndDecrement() <= 0) {
                        state.tokens.incrementAndGet()
                        state.suppressed.incrementAndGet()
                        return@startLog
                    }
                }
                val minIntervalMs = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
                // Inside the minimum interval since the last emitted line, the line is dropped
                // without building its text. Otherwise, inside the dedup window the text is built
                // and dropped only if it equals the last text logged for this key.
                if (minIntervalMs > 0L && now - state.lastTs.get() < minIntervalMs) {
                    state.suppressed.incrementAndGet()
                } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
                    val text = message()
                    if (text == AppLog.lastMsgMap[key]) {
                        state.suppressed.incrementAndGet()
                    } else {
                        AppLog.emitWithState(level, "PresetsVM", opts, now, state, key, text)
                    }
                } else {
                    AppLog.emitWithState(level, "PresetsVM", opts, now, state, key, message())
                }
            }
            // The loading flag is raised on the current state; the success path below replaces the
            // whole state.
            _ui.update { it.copy(loading = true) }
            runCatching {
                val systemPresets = repo.listSystemPresets()
                cachedSystemPresets = systemPresets
                val systemItems = systemPresets.map { preset ->
                    SystemPresetItemUi(
                        id = preset.id,
                        name = preset.name,
                        subtitle = buildSystemSubtitle(preset.items)
                    )
                }

                val presets = repo.listPresets()
                cachedPresets = presets
                // first() takes one snapshot, so the matching sees a single consistent set of
                // preferences rather than a changing stream.
                val snapshot = prefsDataStore.data.first()
                val currentId = computeMatchedPresetId(presets, snapshot)
                val items = presets.map { p ->
                    PresetItemUi(
                        id = p.id,
                        name = p.name,
                        createdAt = p.createdAt,
                        subtitle = "创建于 " + fmt.format(Instant.ofEpochMilli(p.createdAt)),
                        matched = p.id == currentId
                    )
                }
                // A new UiState rather than a copy: busyText falls back to its default null here,
                // which is how busy text set by apply, delete, rename or import ends after a
                // successful refresh.
                _ui.value = UiState(
                    loading = false,
                    systemItems = systemItems,
                    items = items
                )
                // Same throttle steps as the start log; this message reports both list sizes and
                // the matched id.
                run<Unit> successLog@{
                    val message = {
                        "refresh success system=${systemItems.size} custom=${items.size} matchedId=${currentId ?: "-"}"
                    }
                    val level = AppLog.Level.INFO
                    val opts = AppLog.Opts()
                    val cfg = AppLog.cfg
                    if (!cfg.enabled || level.pri < cfg.minLevel.pri ||
                        !cfg.toggleProvider.enabled("PresetsVM", level)
                    ) return@successLog
                    val now = System.currentTimeMillis()
                    val key = opts.key ?: "PresetsVM:${level.name}"
                    val states: ConcurrentMap<String, AppLog.KeyState> = AppLog.states
                    val state = states[key] ?: run {
                        val created = AppLog.KeyState(
                            tokens = AtomicInteger(cfg.burstAllow),
                            windowStart = AtomicLong(now)
                        )
                        states.putIfAbsent(key, created) ?: created
                    }
                    val onceKey = opts.onceKey
                    if (onceKey != null && !AppLog.onceKeys.add(onceKey)) return@successLog
                    val everyNth = opts.everyNth
                    if (everyNth != null && state.counter.incrementAndGet() % maxOf(1, everyNth) != 0) return@successLog
                    val sample = opts.sample ?: cfg.sampling[level]
                    if (sample != null && sample >= 0.0 && sample <= 1.0 &&
                        ThreadLocalRandom.current().nextDouble() > sample
                    ) return@successLog
                    if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                        if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                            state.windowStart.set(now)
                            state.tokens.set(cfg.burstAllow)
                        }
                        if (state.tokens.getAndDecrement() <= 0) {
                            state.tokens.incrementAndGet()
                            state.suppressed.incrementAndGet()
                            return@successLog
                        }
                    }
                    val minIntervalMs = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
                    if (minIntervalMs > 0L && now - state.lastTs.get() < minIntervalMs) {
                        state.suppressed.incrementAndGet()
                    } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
                        val text = message()
                        if (text == AppLog.lastMsgMap[key]) {
                            state.suppressed.incrementAndGet()
                        } else {
                            AppLog.emitWithState(level, "PresetsVM", opts, now, state, key, text)
                        }
                    } else {
                        AppLog.emitWithState(level, "PresetsVM", opts, now, state, key, message())
                    }
                }
            }.onFailure { e ->
                _ui.update { it.copy(loading = false) }
                // Error level with the throwable attached; under a keyless Opts this uses the
                // ERROR key, separate from the INFO limits above.
                run<Unit> errorLog@{
                    val message = { "refresh failed msg=${e.message ?: "unknown"}" }
                    val level = AppLog.Level.ERROR
                    val opts = AppLog.Opts(throwable = e)
                    val cfg = AppLog.cfg
                    if (!cfg.enabled || level.pri < cfg.minLevel.pri ||
                        !cfg.toggleProvider.enabled("PresetsVM", level)
                    ) return@errorLog
                    val now = System.currentTimeMillis()
                    val key = opts.key ?: "PresetsVM:${level.name}"
                    val states: ConcurrentMap<String, AppLog.KeyState> = AppLog.states
                    val state = states[key] ?: run {
                        val created = AppLog.KeyState(
                            tokens = AtomicInteger(cfg.burstAllow),
                            windowStart = AtomicLong(now)
                        )
                        states.putIfAbsent(key, created) ?: created
                    }
                    val onceKey = opts.onceKey
                    if (onceKey != null && !AppLog.onceKeys.add(onceKey)) return@errorLog
                    val everyNth = opts.everyNth
                    if (everyNth != null && state.counter.incrementAndGet() % maxOf(1, everyNth) != 0) return@errorLog
                    val sample = opts.sample ?: cfg.sampling[level]
                    if (sample != null && sample >= 0.0 && sample <= 1.0 &&
                        ThreadLocalRandom.current().nextDouble() > sample
                    ) return@errorLog
                    if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
                        if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                            state.windowStart.set(now)
                            state.tokens.set(cfg.burstAllow)
                        }
                        if (state.tokens.getAndDecrement() <= 0) {
                            state.tokens.incrementAndGet()
                            state.suppressed.incrementAndGet()
                            return@errorLog
                        }
                    }
                    val minIntervalMs = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
                    if (minIntervalMs > 0L && now - state.lastTs.get() < minIntervalMs) {
                        state.suppressed.incrementAndGet()
                    } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
                        val text = message()
                        if (text == AppLog.lastMsgMap[key]) {
                            state.suppressed.incrementAndGet()
                        } else {
                            AppLog.emitWithState(level, "PresetsVM", opts, now, state, key, text)
                        }
                    } else {
                        AppLog.emitWithState(level, "PresetsVM", opts, now, state, key, message())
                    }
                }
                // The toast is sent even when the log line above was throttled.
                _events.tryEmit(UiEvent.Toast("读取预设失败：${e.message ?: "未知错误"}"))
            }
        }
    }

    fun openCreateDialog() {
        _dialog.value = DialogState.Create
    }

    /**
     * These request methods only open a confirm dialog; the actual work is done by applyPreset,
     * deletePreset and renameTitle.
     */
    fun requestApply(presetId: String) {
        _dialog.value = DialogState.ConfirmApply(PresetSource.CUSTOM, presetId)
    }

    fun requestApplySystem(presetId: String) {
        _dialog.value = DialogState.ConfirmApply(PresetSource.SYSTEM, presetId)
    }


    fun requestDelete(presetId: String) {
        _dialog.value = DialogState.ConfirmDelete(presetId)
    }

    fun requestEditTitle(presetId: String, currentName: String) {
        _dialog.value = DialogState.EditTitle(presetId = presetId, currentName = currentName)
    }

    fun dismissDialog() {
        _dialog.value = null
    }

    /**
     * Drops the scanned entries, so a later confirm finds nothing to import.
     */
    fun cancelImportSelection() {
        pendingImportPresetEntries = emptyList()
        pendingImportPlaylistEntries = emptyList()
        _dialog.value = null
    }

    /**
     * The entries are read into locals and the pending fields are cleared before launch, so a
     * repeated confirm sees empty lists and does nothing.
     */
    fun confirmImportSelection(importPresets: Boolean, importPlaylist: Boolean) {
        val presetEntries = pendingImportPresetEntries
        val playlistEntries = pendingImportPlaylistEntries
        AppLog.i("PresetsVM") {
            "confirmImportSelection importPresets=$importPresets importPlaylist=$importPlaylist " +
                "presets=${presetEntries.size} playlist=${playlistEntries.size}"
        }
        pendingImportPresetEntries = emptyList()
        pendingImportPlaylistEntries = emptyList()
        _dialog.value = null

        viewModelScope.launch(Dispatchers.IO) {
            try {
            if (importPresets && presetEntries.isNotEmpty()) {
                // Entries go through the queue one by one; one equal to an existing preset pauses
                // the import on an ImportConflict dialog (see resolveImportConflict).
                importQueue = ArrayDeque(presetEntries)
                // Run-wide state is reset together: the stats, the apply-to-all choice and a fresh
                // preset list.
                importStats = ImportStats()
                importAutoAction = null
                cachedPresets = repo.listPresets()
                // Hashes the bytes of each existing preset file; an incoming entry whose sha256Hex
                // is in this set is skipped before any equivalence check.
                existingImportHashSet = cachedPresets.mapTo(LinkedHashSet()) { repo.sha256Hex(repo.presetFile(it.id).readBytes()) }
                // Returns either when the queue is empty or when a conflict dialog is shown; in
                // the second case the rest of the queue waits for resolveImportConflict.
                processNextImportStep()
            }
            // Runs right after the preset step returns, so the playlist import does not wait for a
            // pending preset conflict to be answered.
            if (importPlaylist && playlistEntries.isNotEmpty()) {
                val ok = repo.importPlaylistEntries(playlistEntries, replaceAll = true, localOnly = false)
                AppLog.i("PresetsVM") { "importPlaylistEntries done ok=$ok size=${playlistEntries.size}" }
            }
            } catch (t: Throwable) {
                AppLog.e("PresetsVM", AppLog.Opts(throwable = t)) { "confirmImportSelection failed msg=${t.message ?: "unknown"}" }
                _events.tryEmit(UiEvent.Toast("导入处理失败：${t.message ?: "未知错误"}"))
                // Clears any busy text left behind by the preset loop.
                _ui.update { it.copy(busyText = null) }
            }
        }
    }

    fun createPreset(rawName: String) {
        // The name is sanitized before the dialog closes, and the save then runs on IO.
        val name = repo.sanitizeFileName(rawName)
        dismissDialog()
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                // Settings equal to a saved preset: ask before saving a duplicate.
                val same = repo.getActivePresetId()?.let { repo.findExistingPreset(it) }
                if (same != null) {
                    val conflict = DialogState.SaveConflict(name, same.items, same.id, same.name, same.createdAt)
                    pendingSaveConflict = conflict
                    _dialog.value = conflict
                    // Leaves the coroutine, so the refresh below is skipped; the list is refreshed
                    // after resolveSaveConflict instead.
                    return@launch
                }
                // No equal preset was found, so the new preset is created under the sanitized
                // name.
                repo.createAndCaptureNewPreset(name)
            }.onFailure { e -> _events.tryEmit(UiEvent.Toast("保存失败：${e.message ?: "未知错误"}")) }
            refresh()
        }
    }

    /** Answers the SaveConflict dialog: SKIP saves nothing, COPY saves a new preset, UPDATE overwrites the equal one. */
    fun resolveSaveConflict(action: ConflictAction) {
        // Null when the conflict was already handled, so a repeated answer does nothing.
        val pending = pendingSaveConflict ?: return
        pendingSaveConflict = null
        _dialog.value = null
        // SKIP returns before any coroutine starts, so nothing is written and no refresh runs.
        if (action == ConflictAction.SKIP) return
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                // COPY keeps the name the user typed; UPDATE keeps the existing name and id of the
                // target.
                if (action == ConflictAction.COPY) repo.createAndCaptureNewPreset(pending.inputName)
                else repo.saveCurrentConfigAs(pending.updateTargetName, updateExisting = true, updateTargetId = pending.updateTargetId)
            }.onSuccess { _events.tryEmit(UiEvent.Toast("已保存预设：${it.name}")) }
                .onFailure { e -> _events.tryEmit(UiEvent.Toast("保存失败：${e.message ?: "未知错误"}")) }
            refresh()
        }
    }

    /** 修改档案标题：名字先经过文件名清理，然后在后台重命名并刷新 */
    fun renameTitle(presetId: String, rawName: String) {
        // The sanitized name is used in the log, the toast and the rename itself.
        val name = repo.sanitizeFileName(rawName)
        AppLog.i(TAG) { "renameTitle start presetId=$presetId newName=$name" }
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                // Busy text is set inside the coroutine; on success refresh replaces the state and
                // so clears it, and the failure path clears it directly.
                _ui.update { it.copy(busyText = "正在修改标题…") }
                repo.renamePresetTitle(presetId, name)
                AppLog.i(TAG) { "renameTitle success presetId=$presetId newName=$name" }
                _events.tryEmit(UiEvent.Toast("已修改标题：$name"))
                refresh()
            }.onFailure { e ->
                AppLog.e(TAG, AppLog.Opts(throwable = e)) {
                    "renameTitle failed presetId=$presetId msg=${e.message ?: "unknown"}"
                }
                _events.tryEmit(UiEvent.Toast("修改失败：${e.message ?: "未知错误"}"))
                _ui.update { it.copy(busyText = null) }
            }
        }
        // Runs on the caller's thread right after launch, so the dialog closes before the rename
        // has finished.
        dismissDialog()
    }

// ============================= 导入（从文件） =============================

    fun applyPreset(source: PresetSource, presetId: String) {
        AppLog.info("PresetsVM") { "applyPreset start source=$source presetId=$presetId" }
        viewModelScope.launch(Dispatchers.IO) {
            try {
                _ui.update { it.copy(busyText = "正在应用预设…") }
                // Cache first; on a miss the repository list is read again, so a preset added
                // since the last refresh is still found.
                val preset = if (source == PresetSource.CUSTOM) {
                    cachedPresets.firstOrNull { it.id == presetId } ?: repo.listPresets().firstOrNull { it.id == presetId }
                } else {
                    cachedSystemPresets.firstOrNull { it.id == presetId } ?: repo.listSystemPresets().firstOrNull { it.id == presetId }
                }
                // A missing preset becomes an exception, so it takes the same catch path: error
                // log, toast and cleared busy text.
                if (preset == null) {
                    AppLog.error("PresetsVM") { "applyPreset failed preset not found source=$source presetId=$presetId" }
                    throw IllegalStateException("Preset not found")
                }
                // The item count is taken before the edit and is used only in the log.
                val appliedCount = preset.items.size
                // All keys are written inside one DataStore edit, so they land in a single
                // transaction; the change also reaches observePrefsChanges, which starts another
                // refresh on its own.
                prefsDataStore.edit { prefs -> applyPresetToPreferences(prefs, preset) }
                AppLog.info("PresetsVM") { "applyPreset success source=$source presetId=$presetId name=${preset.name} keys=$appliedCount" }
                val msg = if (source == PresetSource.SYSTEM) "已应用系统预设：" + preset.name else "已应用预设：" + preset.name
                _events.tryEmit(UiEvent.Toast(msg))
                refresh()
            } catch (e: Throwable) {
                AppLog.error("PresetsVM", AppLog.Opts(throwable = e)) { "applyPreset failed source=$source presetId=$presetId msg=${e.message ?: "unknown"}" }
                _events.tryEmit(UiEvent.Toast("应用失败：" + (e.message ?: "未知错误")))
                _ui.update { it.copy(busyText = null) }
            }
        }
        // The dialog closes at once, as in renameTitle, while the apply is still running.
        dismissDialog()
    }

    fun deletePreset(presetId: String) {
        logEvent(AppLog.Level.INFO) { "deletePreset start presetId=$presetId" }
        viewModelScope.launch(Dispatchers.IO) {
            try {
                _ui.update { it.copy(busyText = "正在删除…") }
                // A false result is reported as a missing file, not as an exception.
                val ok = repo.deletePreset(presetId)
                if (!ok) {
                    logEvent(AppLog.Level.WARN) { "deletePreset file not found presetId=$presetId" }
                    _events.tryEmit(UiEvent.Toast("删除失败：文件不存在"))
                } else {
                    logEvent(AppLog.Level.INFO) { "deletePreset success presetId=$presetId" }
                    _events.tryEmit(UiEvent.Toast("已删除预设"))
                }
                // Refresh runs on both outcomes, so the list shows what is on disk.
                refresh()
            } catch (e: Throwable) {
                logEvent(AppLog.Level.ERROR, AppLog.Opts(throwable = e)) {
                    "deletePreset failed presetId=$presetId msg=${e.message ?: "unknown"}"
                }
                _events.tryEmit(UiEvent.Toast("删除失败：${e.message ?: "未知错误"}"))
                _ui.update { it.copy(busyText = null) }
            }
        }
        dismissDialog()
    }

    // Logs under TAG through AppLog, honouring its once-keys, every-nth, sampling,
    // burst, minimum-interval and dedup rules; the message is built only when needed.
    private fun logEvent(level: AppLog.Level, opts: AppLog.Opts = AppLog.Opts(), message: () -> String) {
        val log = AppLog
        val cfg = log.cfg
        if (!cfg.enabled || level.pri < cfg.minLevel.pri || !cfg.toggleProvider.enabled(TAG, level)) return
        val now = System.currentTimeMillis()
        // Same key and state rules as the inlined throttle blocks elsewhere in this class, keyed
        // by TAG and level when Opts has no key.
        val key = opts.key ?: "$TAG:${level.name}"
        val states: ConcurrentMap<String, AppLog.KeyState> = log.states
        val state = states[key] ?: AppLog.KeyState(
            tokens = AtomicInteger(cfg.burstAllow),
            windowStart = AtomicLong(now)
        ).let { created -> states.putIfAbsent(key, created) ?: created }

        val onceKey = opts.onceKey
        if (onceKey != null && !log.onceKeys.add(onceKey)) return

        val everyNth = opts.everyNth
        if (everyNth != null && state.counter.incrementAndGet() % maxOf(1, everyNth) != 0) return

        val sample = opts.sample ?: cfg.sampling[level]
        if (sample != null && sample >= 0.0 && sample <= 1.0 && ThreadLocalRandom.current().nextDouble() > sample) return

        // After a failed take the token is put back, so the count never stays below zero between
        // calls.
        if (cfg.burstAllow > 0 && cfg.burstWindowMs > 0L) {
            if (now - state.windowStart.get() >= cfg.burstWindowMs) {
                state.windowStart.set(now)
                state.tokens.set(cfg.burstAllow)
            }
            if (state.tokens.getAndDecrement() <= 0) {
                state.tokens.incrementAndGet()
                state.suppressed.incrementAndGet()
                return
            }
        }

        // minIntervalMs in Opts overrides the config default, and a value of 0 turns this check
        // off.
        val minIntervalMs = opts.minIntervalMs ?: cfg.defaultMinIntervalMs
        if (minIntervalMs > 0L && now - state.lastTs.get() < minIntervalMs) {
            state.suppressed.incrementAndGet()
        } else if (cfg.dedupWindowMs > 0L && now - state.lastMsgTs.get() <= cfg.dedupWindowMs) {
            val text = message()
            if (text == log.lastMsgMap[key]) {
                state.suppressed.incrementAndGet()
            } else {
                log.emitWithState(level, TAG, opts, now, state, key, text)
            }
        } else {
            log.emitWithState(level, TAG, opts, now, state, key, message())
        }
    }

    /**
     * Reads the whole file into memory and asks the repository to scan it. It then either toasts
     * that nothing is importable, or parks the entries and opens ImportSelectContents.
     */
    fun importFromFile(contentResolver: ContentResolver, fileUri: Uri) {
        AppLog.i(TAG) { "importFromFile start uri=${fileUri.safeLog()}" }
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                _ui.update { it.copy(busyText = "正在读取导入文件…") }
                // A null stream from openInputStream becomes an error and is handled by onFailure
                // like any read exception.
                val bytes = contentResolver.openInputStream(fileUri)?.use { input ->
                    val bout = ByteArrayOutputStream()
                    input.copyTo(bout)
                    bout.toByteArray()
                } ?: error("无法读取导入文件")

                AppLog.i(TAG) { "importFromFile read bytes=${bytes.size}" }

                // The app's package name is passed to the scan along with the bytes.
                val packageName = getApplication<Application>().packageName
                _ui.update { it.copy(busyText = "正在解析导入包…") }

                val scanned = repo.scanImportPackage(packageName, bytes)
                val entries = scanned.presetEntries
                val playlistEntries = scanned.playlistEntries

                AppLog.i(TAG) { "importFromFile scan result presets=${entries.size} playlist=${playlistEntries.size}" }

                // Both lists are empty, so no dialog is shown; this is a normal return, not a
                // failure.
                if (entries.isEmpty() && playlistEntries.isEmpty()) {
                    AppLog.w(TAG) { "importFromFile no importable content" }
                    _events.tryEmit(UiEvent.Toast("导入文件内没有可导入内容"))
                    _ui.update { it.copy(busyText = null) }
                    return@launch
                }

                // Kept until confirmImportSelection or cancelImportSelection clears them.
                pendingImportPresetEntries = entries
                pendingImportPlaylistEntries = playlistEntries
                _ui.update { it.copy(busyText = null) }
                // For example, 3 presets and 0 playlist entries give hasPresets = true,
                // presetCount = 3 and hasPlaylist = false.
                _dialog.value = DialogState.ImportSelectContents(
                    hasPresets = entries.isNotEmpty(),
                    presetCount = entries.size,
                    hasPlaylist = playlistEntries.isNotEmpty(),
                    playlistCount = playlistEntries.size
                )
                AppLog.i(TAG) { "importFromFile show ImportSelectContentsDialog" }
            }.onFailure { ex ->
                AppLog.e(TAG, AppLog.Opts(throwable = ex)) { "importFromFile failed msg=${ex.message ?: "unknown"}" }
                _events.tryEmit(UiEvent.Toast("导入失败：${ex.message ?: "未知错误"}"))
                _ui.update { it.copy(busyText = null) }
            }
        }
    }

    /** Writes every user preset and playlist as one package into the picked folder [treeUri]. */
    fun exportToTree(contentResolver: ContentResolver, treeUri: Uri) {
        AppLog.i(TAG) { "exportToTree start uri=${treeUri.safeLog()}" }
        viewModelScope.launch(Dispatchers.IO) {
            runCatching {
                // The file name is built from the current time; if creating the file fails, a file
                // of that name already in the folder is reused.
                val target = createFileInTree(contentResolver, treeUri, buildExportFileName()) ?: error("无法创建导出文件")
                // Mode "wt" opens for writing with truncation, so a reused file keeps no old bytes
                // past the new end; a null stream becomes an error.
                contentResolver.openOutputStream(target, "wt")?.use { repo.exportPackage(it) } ?: error("无法写入导出文件")
            }.onSuccess { _events.tryEmit(UiEvent.Toast("已导出预设")) }
                .onFailure { e -> _events.tryEmit(UiEvent.Toast("导出失败：${e.message ?: "未知错误"}")) }
        }
    }

    /**
     * Drains importQueue one entry at a time. A known hash skips the entry, and no equivalent
     * preset means it is imported as a copy. An equivalent under an apply-to-all choice goes to
     * applyImportAction; otherwise the loop stops on an ImportConflict dialog and returns. Only an
     * empty queue reaches the summary toast and refresh.
     */
    private suspend fun processNextImportStep() {
        while (true) {
            val next = importQueue.pollFirst() ?: break

            // Checked before the equivalence search, so byte-identical files never reach a
            // conflict dialog.
            if (existingImportHashSet.contains(next.sha256Hex)) {
                importStats.skippedHash++
                continue
            }

            // Reloads only when the cache is empty; the branches below reload after every write.
            if (cachedPresets.isEmpty()) {
                cachedPresets = repo.listPresets()
            }

            // Compares parsed items, not bytes, against the current presets; a hit names the
            // preset that the entry would update.
            val hit = repo.pickBestEquivalentHit(
                presets = cachedPresets,
                incomingItems = next.parsedItems
            )

            if (hit == null) {
                repo.importAsCopy(next)
                importStats.imported++

                existingImportHashSet.add(next.sha256Hex)
                // Relisting lets the new copy count for later entries: for two different files
                // with equal items, the first is imported and the second then hits it.
                cachedPresets = repo.listPresets()
                continue
            }

            val mode = importAutoAction
            if (mode != null) {
                applyImportAction(
                    action = mode,
                    entry = next,
                    updateTargetId = hit.preset.id
                )
                cachedPresets = repo.listPresets()
                continue
            }

            // Warns that the import needs a user decision, using the same throttle steps as
            // logEvent.
            val conflictLog = AppLog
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
                    val state = states[key] ?: AppLog.KeyState(
                        tokens = AtomicInteger(conflictCfg.burstAllow),
                        windowStart = AtomicLong(now)
                    ).let { states.putIfAbsent(key, it) ?: it }
                    val onceKey = conflictOpts.onceKey
                    if (onceKey != null && !AppLog.onceKeys.add(onceKey)) return@run
                    val everyNth = conflictOpts.everyNth
                    if (everyNth != null && state.counter.incrementAndGet() % maxOf(1, everyNth) != 0) return@run
                    val sample = conflictOpts.sample ?: conflictCfg.sampling[conflictLevel]
                    if (sample != null && sample >= 0.0 && sample <= 1.0 &&
                        ThreadLocalRandom.current().nextDouble() > sample
                    ) return@run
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
                    if (minInterval > 0L && now - state.lastTs.get() < minInterval) {
                        state.suppressed.incrementAndGet()
                    } else if (conflictCfg.dedupWindowMs > 0L &&
                        now - state.lastMsgTs.get() <= conflictCfg.dedupWindowMs
                    ) {
                        val msg = conflictMessage()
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

            // The entry and its target go into the dialog state and into pendingImportConflict,
            // which resolveImportConflict reads.
            val conflict = DialogState.ImportConflict(
                next,
                hit.preset.id,
                hit.preset.name,
                hit.preset.createdAt
            )
            pendingImportConflict = conflict
            // Busy text is cleared so the conflict dialog is not shown under a progress message.
            _ui.update { it.copy(busyText = null) }
            _dialog.value = conflict
            // Returns with the remaining entries still queued.
            return
        }

        // The queue is empty, so the summary covers the whole run, including entries handled after
        // earlier conflicts.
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

        // One toast lists every counter of the run, presets and playlist together.
        _events.tryEmit(
            UiEvent.Toast(
                "导入完成：预设新增${st.imported}，更新${st.updated}，文件重复跳过${st.skippedHash}，配置一致跳过${st.skippedEquivalent}；播放列表新增${st.playlistImported}，同名且内容一致跳过${st.playlistSkippedSame}，同名但不同已重命名${st.playlistRenamed}"
            )
        )

        // refresh works in its own coroutine; busy text is cleared here at once, and again when
        // refresh publishes its new state.
        refresh()
        _ui.update { it.copy(busyText = null) }
    }

    /**
     * Applies one conflict answer to one entry and keeps importStats and the hash set in step with
     * the files on disk.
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
                // The copy's hash is added, so a later entry with the same bytes is skipped by
                // hash.
                repo.importAsCopy(entry)
                importStats.imported++
                existingImportHashSet.add(entry.sha256Hex)
            }

            ConflictAction.UPDATE -> {
                // The old hash of the target file is read before the overwrite and removed from
                // the set, since those bytes no longer exist on disk; a missing or unreadable file
                // gives null and nothing is removed.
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
                importStats.updated++
                existingImportHashSet.add(entry.sha256Hex)
            }
        }
    }

    /**
     * Picks the user preset that best fits the preferences snapshot. The keys are all current
     * preference names plus every preset key, minus EXCLUDED_KEYS. A preset qualifies only if
     * every key passes matchesRelaxed, with a key it lacks treated as NullV; its score is the
     * number of keys that also pass matches. If A and B both qualify with 6 and 9 exact keys, B
     * wins.
     */
    internal fun computeMatchedPresetId(
        presets: List<SettingsPresetsRepository.SettingsPreset>,
        snapshot: Preferences
    ): String? {
        // Keyed by preference name, so the values line up with the string keys stored in presets.
        val curMap = snapshot.asMap().entries.associate { (k, v) -> k.name to (v as Any?) }

        val keys = LinkedHashSet<String>().apply {
            addAll(curMap.keys)
            presets.forEach { meta -> addAll(meta.items.keys) }
            removeAll(SettingsPresetsRepository.EXCLUDED_KEYS)
        }

        var bestId: String? = null
        // Starts at -1 so a qualifying preset with zero exact matches still wins; ties keep the
        // earlier preset, because only a higher score replaces the best.
        var bestScore = -1

        // Presets with no items are skipped outright and never become the match.
        presets.forEach { meta ->
            if (meta.items.isEmpty()) return@forEach

            // 所有键都需宽松匹配；精确匹配的键数作为得分
            var score = 0
            for (k in keys) {
                val pv = meta.items[k] ?: SettingsPresetsRepository.PresetValue.NullV
                val cur = curMap[k]
                if (!pv.matchesRelaxed(cur, k)) return@forEach
                if (pv.matches(cur)) score++
            }

            if (score > bestScore) {
                bestScore = score
                bestId = meta.id
            }
        }

        return bestId
    }

    // ==========================================================
    // Import conflict
    // ==========================================================

    fun resolveImportConflict(
        action: ConflictAction,
        applyToAll: Boolean
    ) {
        // Null when no conflict is pending, so a repeated tap does nothing.
        val pending = pendingImportConflict ?: return

        // 先关掉弹窗
        pendingImportConflict = null

        AppLog.i("PresetsVM") {
            "resolveImportConflict action=$action applyToAll=$applyToAll incoming=${pending.entry.parsedName} targetId=${pending.updateTargetId} targetName=${pending.updateTargetName}"
        }

        // 写 autoAction，后续冲突自动套用
        if (applyToAll) {
            // Later hits in processNextImportStep use this choice without a dialog; the current
            // entry is handled below with the same action either way.
            importAutoAction = action
            AppLog.i("PresetsVM") { "resolveImportConflict set autoAction=$action" }
        }

        viewModelScope.launch(Dispatchers.IO) {
            try {
                // The dialog closes inside the coroutine, after pendingImportConflict was already
                // cleared on the caller's thread.
                _dialog.value = null
                _ui.update { it.copy(busyText = "正在导入…") }

                // 执行当前这条
                applyImportAction(action, pending.entry, pending.updateTargetId)

                // 刷新缓存列表，继续下一步导入
                cachedPresets = repo.listPresets()
                // Continues with the rest of the queue, which may stop again on the next conflict.
                processNextImportStep()
            } catch (t: Throwable) {
                // A failure ends the run; entries still queued stay there until the next
                // confirmImportSelection replaces the queue.
                AppLog.e("PresetsVM", AppLog.Opts(throwable = t)) { "resolveImportConflict failed msg=${t.message ?: "unknown"}" }
                _events.tryEmit(UiEvent.Toast("导入处理失败：${t.message ?: "未知错误"}"))
                _ui.update { it.copy(busyText = null) }
            }
        }
    }
}
