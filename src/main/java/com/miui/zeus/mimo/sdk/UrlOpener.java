package com.miui.zeus.mimo.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

/**
 * Opens URLs, and apps by package, in the activities that the phone has for them.
 */
public class UrlOpener {
    private static final UrlOpener INSTANCE = new UrlOpener();

    public static UrlOpener getInstance() {
        return INSTANCE;
    }

    /**
     * Opens the URL, in the given package where there is one; with no URL, launches that package.
     *
     * @return whether an activity was found and started
     */
    public boolean open(Context context, String url, String packageName) {
        if (TextUtils.isEmpty(url)) {
            // With neither a URL nor a package, nothing opens and false is returned.
            return !TextUtils.isEmpty(packageName) && PackageUtils.launchApp(context, packageName);
        }
        // Uri.parse does not check the URL; a bad one fails when started and gives false.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!TextUtils.isEmpty(packageName)) {
            // Restricts the intent to that package; where the package has no matching activity,
            // starting fails instead of opening elsewhere.
            intent.setPackage(packageName);
        }
        return PackageUtils.startActivity(context, intent);
    }
}
