package com.miui.zeus.mimo.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

/**
 * Takes the market app's download and install results for one package and passes them on to its
 * listener. Reads the broadcast's extras "packageName" (the app that the result is for; results for
 * other apps are ignored), "status" (one of the STATUS_ codes below), "progress" (0 to 100, with
 * STATUS_DOWNLOAD_PROGRESS) and "errorCode" (with STATUS_DOWNLOAD_FAILED and STATUS_INSTALL_FAILED).
 */
public class MarketDownloadReceiver extends BroadcastReceiver {
    /**
     * Must equal the codes the market app sends in "status". A missing status reads as 0, and 0
     * and unknown codes are ignored.
     */
    static final int STATUS_DOWNLOAD_STARTED = 1;
    static final int STATUS_DOWNLOAD_PROGRESS = 2;
    static final int STATUS_DOWNLOAD_PAUSED = 3;
    static final int STATUS_DOWNLOAD_FAILED = 4;
    static final int STATUS_DOWNLOAD_FINISHED = 5;
    static final int STATUS_DOWNLOAD_CANCELLED = 6;
    static final int STATUS_INSTALL_STARTED = 7;
    static final int STATUS_INSTALL_SUCCESS = 8;
    static final int STATUS_INSTALL_FAILED = 9;

    private final String packageName;
    /**
     * Volatile so that onReceive sees a release made on another thread.
     */
    private volatile DownloadStatusListener listener;

    public MarketDownloadReceiver(String packageName) {
        this.packageName = packageName;
    }

    public void setListener(DownloadStatusListener listener) {
        this.listener = listener;
    }

    public void release() {
        listener = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Read once into a local, so a release during onReceive cannot null it between the check
        // and the calls.
        DownloadStatusListener listener = this.listener;
        // TextUtils.equals treats two nulls as equal, so a null packageName matches a broadcast
        // that has no packageName extra.
        if (listener == null || !TextUtils.equals(packageName, intent.getStringExtra("packageName"))) {
            return;
        }
        // -1 where the broadcast has no errorCode.
        int errorCode = intent.getIntExtra("errorCode", -1);
        switch (intent.getIntExtra("status", 0)) {
            case STATUS_DOWNLOAD_STARTED:
                listener.onDownloadStarted(null);
                break;
            case STATUS_DOWNLOAD_PROGRESS:
                // A missing progress reads as 0; the value is passed on unchecked.
                listener.onDownloadProgressUpdated(null, intent.getIntExtra("progress", 0));
                break;
            case STATUS_DOWNLOAD_PAUSED:
                listener.onDownloadPaused(null);
                break;
            case STATUS_DOWNLOAD_FAILED:
                listener.onDownloadFailed(null, errorCode);
                break;
            case STATUS_DOWNLOAD_FINISHED:
                // The market gives no file path, so this passes null, and onFilePathReceived is
                // never called.
                listener.onDownloadFinished(null, null);
                break;
            case STATUS_DOWNLOAD_CANCELLED:
                listener.onCancelDownload();
                break;
            case STATUS_INSTALL_STARTED:
                listener.onInstallStart();
                break;
            case STATUS_INSTALL_SUCCESS:
                listener.onInstallSuccess();
                break;
            case STATUS_INSTALL_FAILED:
                listener.onInstallFailed(errorCode);
                break;
        }
    }
}
