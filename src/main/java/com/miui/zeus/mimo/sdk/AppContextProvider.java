package com.miui.zeus.mimo.sdk;

import android.content.Context;

/**
 * Holds the application context, which the app sets once at start.
 */
public class AppContextProvider {
    private static Context context;

    public static void setContext(Context context) {
        // Keeps the application context rather than the caller's, so no activity is held past its
        // life.
        AppContextProvider.context = context.getApplicationContext();
    }

    public static Context getContext() {
        // Null until setContext has run.
        return context;
    }
}
