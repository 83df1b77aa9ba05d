/*
 * Looks up a drawable id by name in the app's own package; 0 means there is no such drawable.
 */
package com.miui.zeus.mimo.sdk;

import android.content.Context;

/**
 * Finds the app's resources by name.
 */
public class ResourceUtils {

    public static int getDrawableId(String name) {
        Context context = AppContextProvider.getContext();
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
