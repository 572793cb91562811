// Stand-in for the bundled splash ad SDK (com.lorradex), which is not available: it shows no ads.
package com.lorradex.listener;

public interface AdStatusListener {
    void onIdle();

    void onProgress(long delay, long loading, String monitorUrl, String from);

    void onPaused(long errorCode, long displayType, String errorMsg, String adId);

    void onFailed(long logicAdCode, long mediaSDKCode, String mediaSDKMsg, String from);

    void onFinished(long stayMillis, String from, String type);

    void onCompleted(String from, String type);
}
