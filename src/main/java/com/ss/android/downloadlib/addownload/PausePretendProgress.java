/*
 * Makes download progress look further along when two per-download settings are both 1: short info
 * passes its byte counts to the byte adjuster, which turns them into a percent, curves it and
 * scales back to bytes.
 */
package com.ss.android.downloadlib.addownload;

import com.ss.android.download.api.model.DownloadShortInfo;
import com.ss.android.socialbase.downloader.by.DownloadSetting;

public class PausePretendProgress {
    // Maps a real percent onto a square-root curve so that progress appears further along.
    public static int adjustPercent(int downloadId, int percent) {
        if (percent > 0 && percent < 100 && isPauseOptimiseEnabled(downloadId)) {
            // Ends are excluded so 0 and 100 stay exact; 25 gives 10 * 5 = 50, and 99 gives about
            // 99.5, truncated to 99.
            return (int) (10.0 * Math.sqrt(percent));
        }
        return percent;
    }

    public static long adjustBytes(int downloadId, long currentBytes, long totalBytes) {
        if (isPauseOptimiseEnabled(downloadId)) {
            if (currentBytes <= 0) {
                return 0;
            }
            if (totalBytes > 0) {
                int percent = (int) (currentBytes * 100 / totalBytes);
                // The percent is truncated first, so 250 of 1000 bytes gives 25, curved to 50,
                // then 500 bytes; without a positive total the real count is kept.
                return (adjustPercent(downloadId, percent) * totalBytes) / 100;
            }
        }
        return currentBytes;
    }

    public static DownloadShortInfo adjustShortInfo(DownloadShortInfo downloadShortInfo) {
        if (downloadShortInfo != null && isPauseOptimiseEnabled((int) downloadShortInfo.id)) {
            downloadShortInfo.currentBytes = adjustBytes((int) downloadShortInfo.id, downloadShortInfo.currentBytes, downloadShortInfo.totalBytes);
        }
        return downloadShortInfo;
    }

    private static boolean isPauseOptimiseEnabled(int downloadId) {
        // Each flag is read with a default of 0, so either one being unset leaves progress
        // unchanged.
        return DownloadSetting.obtain(downloadId).optInt("pause_optimise_pretend_download_percent_switch", 0) == 1 && DownloadSetting.obtain(downloadId).optInt("pause_optimise_switch", 0) == 1;
    }
}
