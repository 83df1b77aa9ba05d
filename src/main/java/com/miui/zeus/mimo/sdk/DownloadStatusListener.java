package com.miui.zeus.mimo.sdk;

/**
 * Hears how a download and the install after it go. A market download has no DownloadTask, and
 * passes null for it.
 */
public interface DownloadStatusListener {

    void onDownloadStarted(DownloadTask task);

    void onDownloadProgressUpdated(DownloadTask task, int progress);

    void onDownloadPaused(DownloadTask task);

    void onDownloadFailed(DownloadTask task, int code);

    /**
     * Called just before onDownloadFinished, with the same path; market downloads never call it.
     */
    void onFilePathReceived(String filePath);

    void onDownloadFinished(DownloadTask task, String filePath);

    void onCancelDownload();

    void onInstallStart();

    void onInstallSuccess();

    /**
     * The market receiver passes -1 where the broadcast gives no code.
     */
    void onInstallFailed(int errorCode);
}
