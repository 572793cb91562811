// Stand-in for the Pangle download library (com.ss.android), which is not available.
package com.ss.android.download.api.model;

/** Progress of one download. */
public class DownloadShortInfo {
    public long id;
    public long currentBytes;
    public long totalBytes;
}
