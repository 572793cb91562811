/*
 * Checks settings kept on the device. TemperamentRepository is tested for saving and reloading
 * cent offsets, and SettingsPresetsRepository for saving, applying, renaming, deleting, exporting
 * and importing presets. SettingsViewModel is tested for following a notation key written straight
 * to the data store. clear runs before each test and empties both the preferences store and the
 * preset list, so no test sees values left by another. Suspend APIs are called inside runBlocking;
 * only the notation test needs the main looper idled, because the view model updates its ui there.
 */
package com.dormerex.NewTuner.ui.settings

import android.app.Application
import android.os.Looper
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.dormerex.NewTuner.data.PrefKeys
import com.dormerex.NewTuner.data.SettingsPresetsRepository
import com.dormerex.NewTuner.data.appDataStore
import com.dormerex.NewTuner.services.NotationKey
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Local settings: temperament offsets, settings presets and notation, through the app's own store. */
@RunWith(RobolectricTestRunner::class)
class LocalSettingsTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val presets = SettingsPresetsRepository(app)

    @Before
    fun clear() = runBlocking<Unit> {
        // Clears the preferences first, then deletes the presets one by one by the id each listed
        // preset carries.
        app.appDataStore.edit { it.clear() }
        presets.listPresets().forEach { presets.deletePreset(it.id) }
    }

    @Test
    fun temperamentCentOffsetSurvivesLeavingThePage() = runBlocking {
        // Copies the Custom preset's cents and changes only index 4, so the reload can be checked
        // at that one position.
        val edited = TemperamentPreset.Custom.cents.toMutableList().also { it[4] = "-13.7" }
        TemperamentRepository(app).save("相对音分", edited, "我的律制", TemperamentPreset.Custom)
        // A fresh repository instance is used for the read, so the value has to come back from
        // storage.
        val back = TemperamentRepository(app).load()
        assertEquals("-13.7", back.offsets[4])
        assertEquals("我的律制", back.displayName)
        assertEquals(TemperamentPreset.Custom.id, TemperamentRepository(app).getCurrentPresetId())
    }

    @Test
    fun presetOnlyKeptInRelativeCentsMode() = runBlocking {
        TemperamentRepository(app).save("固定音分", TemperamentPreset.Just.cents, "纯律", TemperamentPreset.Just)
        // Saved in the fixed-cents mode, the stored preset id is Custom's even though Just was
        // passed. A second save in relative-cents mode keeps Just.
        assertEquals(TemperamentPreset.Custom.id, TemperamentRepository(app).load().presetId)
        TemperamentRepository(app).save("相对音分", TemperamentPreset.Just.cents, "纯律", TemperamentPreset.Just)
        assertEquals(TemperamentPreset.Just, TemperamentPreset.fromIdOrDefault(TemperamentRepository(app).load().presetId))
    }

    @Test
    fun presetSaveApplyRenameDelete() = runBlocking {
        app.appDataStore.edit { it[PrefKeys.A4_HZ] = 442 }
        // Captures the store as it is now, with A4 at 442.
        val saved = presets.saveCurrentConfigAs("练习", updateExisting = false, updateTargetId = null)
        app.appDataStore.edit { it[PrefKeys.A4_HZ] = 415 }
        // Applying the only preset writes 442 back over 415 and marks that preset as active.
        presets.applyPreset(presets.listPresets().single())
        assertEquals(442, app.appDataStore.data.first()[PrefKeys.A4_HZ])
        assertEquals(saved.id, presets.getActivePresetId())
        // The rename trims the outer spaces and turns "/" into "_", so " 演出/A " is stored as
        // "演出_A".
        presets.renamePresetTitle(saved.id, " 演出/A ")
        assertEquals("演出_A", presets.listPresets().single().name)
        assertTrue(presets.deletePreset(saved.id))
        assertTrue(presets.listPresets().isEmpty())
    }

    @Test
    fun sameNameSaveConflictsAndImportGetsACopyName() = runBlocking<Unit> {
        presets.saveCurrentConfigAs("练习", updateExisting = false, updateTargetId = null)
        // Saving a second preset under a taken name with updateExisting false throws
        // FileConflictException; runCatching keeps the exception so the test can check its type.
        val conflict = runCatching { presets.saveCurrentConfigAs("练习", false, null) }.exceptionOrNull()
        assertTrue(conflict is SettingsPresetsRepository.FileConflictException)
        // The exported package holds just the one preset saved so far.
        val pkg = ByteArrayOutputStream().also { presets.exportPackage(it) }.toByteArray()
        app.appDataStore.edit { it[PrefKeys.A4_HZ] = 430 }
        // Adds a second preset captured with A4 at 430, so the store no longer matches the package
        // alone.
        presets.saveCurrentConfigAs("其他", false, null)
        val scanned = presets.scanImportPackage(app.packageName, pkg)
        assertEquals(1, scanned.presetEntries.size)
        // Importing as a copy under the taken name "练习" gives the copy the name "练习 (2)".
        presets.importAsCopy(scanned.presetEntries.single())
        assertEquals(setOf("练习", "练习 (2)", "其他"), presets.listPresets().map { it.name }.toSet())
        // A package whose content is already there imports nothing.
        assertEquals(0, presets.importPresetEntries(scanned.presetEntries))
        // Scanning the same bytes for another package name finds no preset entries.
        assertTrue(presets.scanImportPackage("other.app", pkg).presetEntries.isEmpty())
    }

    @Test
    fun notationChangeIsReadBack() = runBlocking {
        val vm = SettingsViewModel(app)
        vm.startObserveNotation(app)
        // NotationSettingsPage stores the key's name; the settings view model shows its title.
        app.appDataStore.edit { it[PrefKeys.NOTATION] = NotationKey.SOLF_FLAT.toString() }
        // Polls up to 250 times with 20 ms sleeps (about 5 s), idling the main looper each time
        // the label is not yet right. The store holds the key's enum name, while the ui shows its
        // title.
        repeat(250) { if (vm.ui.value.notationLabel != "Fixed Do (♭)") { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) } }
        assertEquals("Fixed Do (♭)", vm.ui.value.notationLabel)
        assertTrue(vm.ui.value.notationLabel in vm.notationOptions)
    }
}
