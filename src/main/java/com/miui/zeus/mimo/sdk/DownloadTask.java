/*
 * Fetches an APK over HTTP into a file named by the URL's MD5, reporting progress in whole
 * percents. On any result but 200 it deletes the partial file and reports the code. Other threads
 * read status, isRunning and filePath, so all three are volatile. install uses filePath, which run
 * sets only once a download has succeeded.
 */
package com.miui.zeus.mimo.sdk;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import static android.app.DownloadManager.STATUS_FAILED;
import static android.app.DownloadManager.STATUS_PENDING;
import static android.app.DownloadManager.STATUS_RUNNING;
import static android.app.DownloadManager.STATUS_SUCCESSFUL;

/**
 * Downloads an APK into the download folder, under the hash of its URL, and tells its listener how
 * it goes. Its status takes android.app.DownloadManager's STATUS_ values; it counts as running
 * from its start until it has finished or failed.
 */
public class DownloadTask implements Runnable {
    private static final String TAG = "DownloadTask";

    /**
     * True already while the task waits in the pool; it drops to false before either outcome
     * reaches the listener.
     */
    volatile boolean isRunning = true;
    volatile int status = STATUS_PENDING;
    volatile String filePath;
    private final Context context;
    private final String url;
    private final DownloadStatusListener listener;

    DownloadTask(Context context, String url, DownloadStatusListener listener) {
        this.context = context;
        this.url = url;
        this.listener = listener;
    }

    @Override
    public void run() {
        status = STATUS_RUNNING;
        listener.onDownloadStarted(this);
        // A URL always maps to the same file, so downloading it again overwrites the earlier file,
        // and the file can be found from the URL alone.
        String path = PathUtils.getDownloadDir(context) + "/" + StringUtils.hash(url) + ".apk";
        int code = download(path);
        isRunning = false;
        if (code != HttpURLConnection.HTTP_OK) {
            status = STATUS_FAILED;
            // A failed or cut-off download leaves no partial APK for the installer or the cleaner.
            FileUtils.deleteFile(path);
            listener.onDownloadFailed(this, code);
            return;
        }
        // Set before the listener hears, so a listener reading them sees the finished state.
        filePath = path;
        status = STATUS_SUCCESSFUL;
        listener.onFilePathReceived(path);
        listener.onDownloadFinished(this, path);
    }

    /**
     * @return the server's HTTP status, or -1 where the URL, the connection or the file failed
     */
    private int download(String path) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                return code;
            }
            long length = connection.getContentLength();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(path)) {
                byte[] buffer = new byte[8192];
                long done = 0;
                int progress = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    done += read;
                    // With no Content-Length (-1), progress is never reported. Example: a
                    // 50000-byte body, where each read fills 8192 bytes, gives 16, 32, 49, 65, 81,
                    // 98, then 100, each reported once because progress only rises.
                    if (length > 0 && done * 100 / length > progress) {
                        progress = (int) (done * 100 / length);
                        listener.onDownloadProgressUpdated(this, progress);
                    }
                }
            }
            return code;
        } catch (Exception e) {
            Logger.error(TAG, "download " + url, e);
            return -1;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Installs the downloaded file again.
     */
    public void install() {
        listener.onInstallStart();
        PackageUtils.installApk(context, filePath);
    }
}
