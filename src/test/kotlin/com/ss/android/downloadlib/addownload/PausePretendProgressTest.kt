/*
 * Checks that per-download settings decide whether reported progress is reshaped. setSwitches
 * stores both switches for one download id through DownloadSetting, and each assertion reads back
 * the adjusted percent or bytes for that id.
 */
package com.ss.android.downloadlib.addownload

import com.ss.android.download.api.model.DownloadShortInfo
import com.ss.android.socialbase.downloader.by.DownloadSetting
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test

/** The pretend progress applies only when both pause-optimise switches of the download are 1. */
class PausePretendProgressTest {
    private fun setSwitches(id: Int, pretend: Int, pause: Int) = DownloadSetting.addTaskDownloadSetting(
        id,
        JSONObject().put("pause_optimise_pretend_download_percent_switch", pretend).put("pause_optimise_switch", pause),
    )

    @Test
    fun bothSwitchesOnReshapesOnlyBetweenEnds() {
        setSwitches(1, 1, 1)
        // With both switches on, 25 percent is reported as 50.
        assertEquals(50, PausePretendProgress.adjustPercent(1, 25))
        assertEquals(0, PausePretendProgress.adjustPercent(1, 0))
        assertEquals(100, PausePretendProgress.adjustPercent(1, 100))
        val info = DownloadShortInfo().apply { id = 1; currentBytes = 250; totalBytes = 1000 }
        // 250 of 1000 bytes is 25 percent, so the adjusted value is 500 bytes, or 50 percent.
        assertEquals(500L, PausePretendProgress.adjustShortInfo(info).currentBytes)
    }

    @Test
    fun oneSwitchOffOrNoSettingsLeavesProgress() {
        setSwitches(2, 1, 0)
        setSwitches(3, 0, 1)
        assertEquals(25, PausePretendProgress.adjustPercent(2, 25))
        assertEquals(25, PausePretendProgress.adjustPercent(3, 25))
        // Id 4 has no stored settings at all.
        assertEquals(25, PausePretendProgress.adjustPercent(4, 25))
        // With a switch off, the byte count is left unchanged too.
        assertEquals(250L, PausePretendProgress.adjustBytes(2, 250, 1000))
    }
}
