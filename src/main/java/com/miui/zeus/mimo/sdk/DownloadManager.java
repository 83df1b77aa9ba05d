/*
 * Starts an ad's APK download on a background thread and returns its task straight away, so the
 * caller can follow it.
 */
package com.miui.zeus.mimo.sdk;

import android.content.Context;

import com.miui.zeus.mimo.sdk.server.api.BaseAdInfo;

/**
 * Starts the library's own APK downloads.
 */
public class DownloadManager {
    private static final DownloadManager INSTANCE = new DownloadManager();

    public static DownloadManager getInstance() {
        return INSTANCE;
    }

    public DownloadTask startDownload(Context context, BaseAdInfo adInfo, DownloadStatusListener listener) {
        DownloadTask task = new DownloadTask(context, adInfo.getActionUrl(), listener);
        // TaskExecutor's pool is a cached one, so each download gets its own thread and none waits
        // behind another.
        TaskExecutor.executor.execute(task);
        return task;
    }
}
