/*
 * A view model for a presets settings screen: it holds a presets repository, a coroutine scope on
 * the main thread, and the UI model types the screen renders. SettingsPresetsUi pairs one system
 * row with a list of custom rows, and adds the current and previous selection, an optional dialog,
 * a busy flag and a message. The private helpers build a two-line subtitle from preset values and
 * a timestamped export file name. A third helper creates a file inside a user-chosen document
 * tree, and if it cannot create one it reuses an existing child with the same name.
 */
package com.dormerex.NewTuner.ui.settings

import android.app.Application
import android.content.ContentResolver
import android.net.Uri
import android.provider.DocumentsContract
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import com.dormerex.NewTuner.data.SettingsPresetsRepository
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

class SettingsPresetsViewModel(
    application: Application,
) : AndroidViewModel(application) {

    private val repo = SettingsPresetsRepository(application)
    private val viewModelJob = SupervisorJob()
    /**
     * SupervisorJob keeps one failing child coroutine from cancelling its siblings.
     */
    private val viewModelScope = CoroutineScope(viewModelJob + Dispatchers.Main)

    data class PresetRow(
        val id: String,
        val name: String,
        val source: PresetSource,
        val createdAt: Long,
        val updatedAt: Long? = null,
    )

    /**
     * The system preset is a single required row, while custom presets form a list that may be
     * empty; selectedSource tells which of the two selectedId refers to.
     */
    data class SettingsPresetsUi(
        val system: PresetRow,
        val custom: List<PresetRow>,
        val selectedId: String?,
        val selectedSource: PresetSource,
        val previousSelectedId: String?,
        val dialog: DialogState?,
        val busy: Boolean,
        val message: String?,
        val systemSubtitle: String,
    )

    sealed class DialogState {
        data object Create : DialogState()
        data class ConfirmDelete(val presetId: String) : DialogState()
        data class EditTitle(val presetId: String, val currentName: String) : DialogState()
        data class ConfirmApply(val source: PresetSource, val presetId: String) : DialogState()

        // The conflict dialog carries the typed name and the full incoming value map, so whichever
        // choice the user makes can go ahead without re-reading the editor, along with the
        // identity of the existing preset that could be overwritten.
        data class SaveConflict(
            val inputName: String,
            val incomingItems: Map<String, SettingsPresetsRepository.PresetValue>,
            val updateTargetId: String,
            val updateTargetName: String,
            val updateTargetCreatedAt: Long,
        ) : DialogState()

        data class ImportSelectContents(
            val hasPresets: Boolean,
            val presetCount: Int,
            val hasPlaylist: Boolean,
            val playlistCount: Int,
        ) : DialogState()

        data class ImportConflict(
            val entry: SettingsPresetsRepository.ImportEntry,
            val updateTargetId: String,
            val updateTargetName: String,
            val updateTargetCreatedAt: Long,
        ) : DialogState()
    }

    enum class PresetSource { SYSTEM, CUSTOM }

    private companion object

    /**
     * Each value must be present and of the expected variant, or it shows as "-". For example,
     * IntV(440) under a4_hz gives "440Hz", but a Str under that key fails the cast and gives "-".
     */
    private fun buildSystemSubtitle(items: Map<String, SettingsPresetsRepository.PresetValue>): String {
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
        // The labels are fixed Chinese literals and do not pass through tr.
        return "标准音 $a4 · 阻尼 $damp\n音律 $temper · 移调 $trans"
    }

    private fun tr(zh: String, en: String): String = trText(getApplication(), zh, en)

    private fun buildExportFileName(): String {
        // The timestamp uses the device's default zone and has one-second resolution, so two
        // exports in the same second produce the same name.
        val ts = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss")
            .withZone(ZoneId.systemDefault())
            .format(Instant.now())
        return "NewTuner_presets_$ts.ntp"
    }

    /**
     * All work runs on the IO dispatcher, and the result is null when no document can be created
     * or found.
     */
    private suspend fun createFileInTree(resolver: ContentResolver, treeUri: Uri, displayName: String): Uri? {
        return kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
            // 使用传入的 displayName，不自动加扩展名
            val candidateName = displayName

            // getTreeDocumentId throws for a Uri that is not a tree; runCatching turns that into
            // null, which skips straight to the final failure log.
            val treeDocId = runCatching { DocumentsContract.getTreeDocumentId(treeUri) }.getOrNull()
            val parentDocUri = if (!treeDocId.isNullOrBlank()) {
                DocumentsContract.buildDocumentUriUsingTree(treeUri, treeDocId)
            } else {
                null
            }

            if (parentDocUri != null) {
                try {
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

                // This fallback runs when createDocument threw or returned null: it scans the
                // tree's direct children for a case-insensitive name match and returns that
                // document instead.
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
                        while (cursor.moveToNext()) {
                            // Indices follow the projection order, so 0 is the document id and 1
                            // is the display name; a null name never matches.
                            val name = cursor.getString(1)
                            if (name.equals(candidateName, ignoreCase = true)) {
                                existingId = cursor.getString(0)
                                break
                            }
                        }
                        if (!existingId.isNullOrBlank()) {
                            // Returning here exits withContext from inside use, which still closes
                            // the cursor.
                            return@withContext DocumentsContract.buildDocumentUriUsingTree(treeUri, existingId)
                        }
                    }
                }.onFailure { e ->
                    Log.w("SettingsPresetsVM", "query child failed: tree=$treeUri candidate=$candidateName", e)
                }
            }

            // Reached when there is no tree id, or when both creation and the name lookup came up
            // empty.
            Log.w("SettingsPresetsVM", "createFileInTree all failed: tree=$treeUri candidate=$candidateName")
            null
        }
    }

    /**
     * UiState is separate from SettingsPresetsUi and carries only a subtitle, which defaults to
     * empty.
     */
    data class UiState(
        val versionPlaceholder: Unit = Unit,
        val systemSubtitle: String = "",
    )

    /**
     * These are the three ways to resolve a name clash: skip the incoming preset, keep it as a
     * copy, or update the existing target.
     */
    enum class ConflictAction {
        SKIP,
        COPY,
        UPDATE,
    }

}
