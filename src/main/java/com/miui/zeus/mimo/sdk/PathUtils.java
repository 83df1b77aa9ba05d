package com.miui.zeus.mimo.sdk;

import android.content.Context;

import java.io.File;

/**
 * The library's folders in the app's storage.
 */
public class PathUtils {

    /**
     * @return the folder that downloaded APKs go to, made where missing: in the app's external
     * storage, where the installer can read them, else in its internal storage
     */
    public static String getDownloadDir(Context context) {
        // Null where external storage is unavailable; otherwise the platform makes the folder
        // itself.
        File dir = context.getExternalFilesDir("mimo_download");
        if (dir == null) {
            dir = new File(context.getFilesDir(), "mimo_download");
            // An existing folder is fine, since mkdirs then just returns false; the result is not
            // checked.
            dir.mkdirs();
        }
        return dir.getPath();
    }
}
