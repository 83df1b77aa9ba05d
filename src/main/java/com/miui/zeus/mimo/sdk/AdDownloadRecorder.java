package com.miui.zeus.mimo.sdk;

import android.content.Context;

import com.miui.zeus.mimo.sdk.server.api.BaseAdInfo;

/**
 * Keeps, per package, the ad of the latest download that started, as JSON in SharedPreferences.
 */
public class AdDownloadRecorder {
    private static final AdDownloadRecorder INSTANCE = new AdDownloadRecorder();

    public static AdDownloadRecorder getInstance() {
        return INSTANCE;
    }

    public void record(BaseAdInfo adInfo) {
        if (adInfo == null) {
            return;
        }
        // Keyed by package, so a later download of the same package replaces the earlier record; a
        // null package is stored under the key "null".
        AppContextProvider.getContext().getSharedPreferences("mimo_download_record", Context.MODE_PRIVATE).edit()
                .putString(String.valueOf(adInfo.getPackageName()), adInfo.toJson()).apply();
    }
}
