/*
 * Exercises SettingsPresetsViewModel's import dialog flow and TemperamentSettingsPageViewModel's
 * apply and save against the real stores. The import test moves through the dialog states in
 * order: ImportSelectContents after the file is read, ImportConflict after the selection, and null
 * once the conflict is resolved. Each step waits with awaitTrue, which idles the main looper. The
 * temperament tests wait for the view model's saves with idle(), then read TemperamentRepository
 * to check what was kept.
 */
package com.dormerex.NewTuner.ui.settings

import android.app.Application
import android.net.Uri
import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.viewModelScope
import androidx.test.core.app.ApplicationProvider
import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.SettingsPresetsRepository
import com.dormerex.NewTuner.data.appDataStore
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The presets page's view model (import conflict flow) and the temperament page's view model. */
@RunWith(RobolectricTestRunner::class)
class PresetsTemperamentPageTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val presets = SettingsPresetsRepository(app)

    @Before
    fun clear() = runBlocking<Unit> {
        // Empties the preferences and deletes every listed preset before each test.
        app.appDataStore.edit { it.clear() }
        presets.listPresets().forEach { presets.deletePreset(it.id) }
    }

    private fun awaitTrue(cond: () -> Boolean) {
        // Tries up to 200 times with 20 ms sleeps and returns as soon as the condition holds.
        repeat(200) { if (cond()) return; shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        assertTrue("timed out", cond())
    }

    @Test
    fun importOfAPresetEqualToAnExistingOneAsksAndCopies() {
        runBlocking {
            app.appDataStore.edit { it[PrefKeys.A4_HZ] = 442 }
            val p = presets.saveCurrentConfigAs("练习", false, null)
            // The export happens before the rename, so the package carries the preset under its
            // old name "练习" with the same content as the stored one.
            val pkg = File(app.cacheDir, "p.ntp").apply { outputStream().use { presets.exportPackage(it) } }
            presets.renamePresetTitle(p.id, "演出")
            val vm = SettingsPresetsViewModel(app, app.appDataStore)
            vm.importFromFile(app.contentResolver, Uri.fromFile(pkg))
            awaitTrue { vm.dialog.value is SettingsPresetsViewModel.DialogState.ImportSelectContents }
            vm.confirmImportSelection(importPresets = true, importPlaylist = false)
            awaitTrue { vm.dialog.value is SettingsPresetsViewModel.DialogState.ImportConflict }
            // The conflict is found by content, so it names the existing preset by its new name.
            assertEquals("演出", (vm.dialog.value as SettingsPresetsViewModel.DialogState.ImportConflict).updateTargetName)
            // COPY keeps both presets. applyToAll is false, so the choice covers this entry only.
            vm.resolveImportConflict(SettingsPresetsViewModel.ConflictAction.COPY, applyToAll = false)
            awaitTrue { presets.listPresets().size == 2 }
            assertEquals(setOf("演出", "练习"), presets.listPresets().map { it.name }.toSet())
            assertNull(vm.dialog.value)
        }
    }

    @Test
    fun aNewPresetWhoseCutNameIsTakenGetsANumberedName() = runBlocking {
        val long = "长".repeat(61)
        // New preset names are cut to 60 characters, so 61 characters become 60.
        assertEquals("长".repeat(60), presets.createAndCaptureNewPreset(long).name)
        // The cut name is already taken, so the name is cut to 56 and " (2)" (4 characters) is
        // added, which keeps the total at 60.
        assertEquals("长".repeat(56) + " (2)", presets.createAndCaptureNewPreset(long).name)
    }

    private fun TemperamentSettingsPageViewModel.idle() = runBlocking {
        // Joins every child of viewModelScope's Job, so saves the view model has launched are
        // finished before storage is read.
        viewModelScope.coroutineContext[Job]!!.children.forEach { it.join() }
    }

    @Test
    fun editedCentOffsetIsSavedAndReadBackAfterLeaving() = runBlocking {
        // All twelve inputs are blank except index 4 (".5") and index 7 ("+007").
        val inputs = MutableList(12) { "" }.apply { this[4] = ".5"; this[7] = "+007" }
        TemperamentSettingsPageViewModel(app).apply {
            // apply returns the normalised offsets, with ".5" becoming "0.5". The error callback
            // fails the test if any note is flagged.
            assertEquals("0.5", apply("固定音分", inputs, TemperamentPreset.Custom.cents) { error("note $it") }!![4])
            idle()
        }
        // Leaving and coming back: the page reads the stored values again.
        val back = TemperamentRepository(app).load()
        assertEquals("固定音分", back.mode)
        assertEquals("0.5", back.offsets[4])
        // "+007" is stored as "7".
        assertEquals("7", back.offsets[7])
        // Saving equal temperament with all zeros switches the stored mode.
        TemperamentSettingsPageViewModel(app).apply { save("十二平均律", List(12) { "0" }); idle() }
        assertEquals("十二平均律", TemperamentRepository(app).load().mode)
    }

    @Test
    fun invalidOffsetsAreFlaggedAndNotSaved() = runBlocking {
        val bad = mutableListOf<Int>()
        val inputs = MutableList(12) { "" }.apply { this[2] = "150"; this[3] = "1-2" }
        val vm = TemperamentSettingsPageViewModel(app)
        // "150" and "1-2" are both refused. apply returns null and reports indexes 2 and 3 in
        // order.
        assertNull(vm.apply("相对音分", inputs, TemperamentPreset.Custom.cents) { bad += it })
        vm.idle()
        assertEquals(listOf(2, 3), bad)
        // Nothing was stored, so the mode still reads as equal temperament from the cleared store.
        assertEquals("十二平均律", TemperamentRepository(app).load().mode)
        // A preset option keeps its preset id.
        vm.save("五度相生律", TemperamentPreset.Fifths.cents); vm.idle()
        assertEquals(TemperamentPreset.Fifths.id, TemperamentRepository(app).load().presetId)
    }
}
