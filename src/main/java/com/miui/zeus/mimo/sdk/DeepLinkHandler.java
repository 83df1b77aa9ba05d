package com.miui.zeus.mimo.sdk;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands an ad's deep link, with its validation info, to the phone's system ad service app, which
 * checks it and opens it in the ad's app.
 */
public class DeepLinkHandler {
    private static final String SYSTEM_AD_SERVICE_PACKAGE = "com.miui.systemAdSolution";

    private final Context context;

    public DeepLinkHandler(Context context) {
        this.context = context;
    }

    /**
     * @return false where the system ad service app is missing or takes no deep link
     */
    public boolean handleDeepLink(String validationInfo, String packageName, String deepLink) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink));
        // With the package set, only the system ad service app can take the intent; where it is
        // not installed, starting fails and false is returned.
        intent.setPackage(SYSTEM_AD_SERVICE_PACKAGE);
        // The service app reads these extras to check the link before it opens it.
        intent.putExtra("validationInfo", validationInfo);
        intent.putExtra("packageName", packageName);
        return PackageUtils.startActivity(context, intent);
    }
}
