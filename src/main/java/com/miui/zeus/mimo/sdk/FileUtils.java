/*
 * Checks and deletes files by path, answering false for a null path instead of throwing.
 */
package com.miui.zeus.mimo.sdk;

import java.io.File;

/**
 * File helpers that take paths.
 */
public class FileUtils {

    public static boolean exists(String path) {
        return path != null && new File(path).exists();
    }

    public static boolean deleteFile(String path) {
        return path != null && new File(path).delete();
    }
}
