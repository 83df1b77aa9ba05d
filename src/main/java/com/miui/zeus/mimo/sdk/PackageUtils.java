package com.miui.zeus.mimo.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Screen sizes, and the apps on the phone: looks them up, launches and installs them.
 */
public class PackageUtils {
    private static final String TAG = "PackageUtils";

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int dp2px(Context context, float dp) {
        // Rounds to the nearest pixel. 14.5 dp at density 3.0 is 43.5, which rounds to 44; 436.4
        // dp at 3.0 is 1309.2, which rounds to 1309.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * @return the app's version code, -1 where it is not installed
     */
    public static int getVersionCode(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (Exception e) {
            return -1;
        }
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        return getVersionCode(context, packageName) != -1;
    }

    public static boolean launchApp(Context context, String packageName) {
        // Null where the app has no launcher activity; then false is returned and nothing starts.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        return intent != null && startActivity(context, intent);
    }

    /**
     * Hands the downloaded APK to the system's installer.
     */
    public static void installApk(Context context, String filePath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(filePath)), "application/vnd.android.package-archive");
        // The result is dropped; an installer that cannot be started is only logged.
        startActivity(context, intent);
    }

    /**
     * @return whether an activity was found and started
     */
    static boolean startActivity(Context context, Intent intent) {
        try {
            // NEW_TASK lets a non-activity context, such as the application context, start an
            // activity. The flag is added to the caller's own intent.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Logger.error(TAG, "startActivity " + intent, e);
            return false;
        }
    }
}
