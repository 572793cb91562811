// Stand-in for the Pangle download library (com.ss.android), which is not available.
package com.ss.android.socialbase.downloader.by;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.json.JSONObject;

/** Settings per download id; an id without settings reads every default. */
public class DownloadSetting {
    private static final Map<Integer, DownloadSetting> SETTINGS = new ConcurrentHashMap<>();

    private final JSONObject json;

    private DownloadSetting(JSONObject json) {
        this.json = json;
    }

    public static void addTaskDownloadSetting(int downloadId, JSONObject json) {
        SETTINGS.put(downloadId, new DownloadSetting(json));
    }

    public static DownloadSetting obtain(int downloadId) {
        DownloadSetting setting = SETTINGS.get(downloadId);
        return setting != null ? setting : new DownloadSetting(new JSONObject());
    }

    public int optInt(String key, int defaultValue) {
        return json.optInt(key, defaultValue);
    }
}
