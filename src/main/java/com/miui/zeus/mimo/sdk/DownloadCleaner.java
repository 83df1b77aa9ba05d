package com.miui.zeus.mimo.sdk;

import java.io.File;

/**
 * Removes the APK files in the download folder that nothing has written to for a day: downloads
 * that were left off, and finished ones whose install never came. Newer ones may still be running
 * or waiting to be installed again.
 */
public class DownloadCleaner {
    /**
     * One day in milliseconds: 24 * 60 * 60 * 1000 = 86,400,000.
     */
    private static final long MAX_AGE_MS = 24 * 60 * 60 * 1000L;

    public static void clean() {
        File[] files = new File(PathUtils.getDownloadDir(AppContextProvider.getContext())).listFiles();
        // listFiles gives null where the folder cannot be read.
        if (files == null) {
            return;
        }
        long oldest = System.currentTimeMillis() - MAX_AGE_MS;
        for (File file : files) {
            // Other files in the folder are left alone.
            if (file.getName().endsWith(".apk") && file.lastModified() < oldest) {
                file.delete();
            }
        }
    }
}
