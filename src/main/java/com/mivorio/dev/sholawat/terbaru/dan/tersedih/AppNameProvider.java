package com.mivorio.dev.sholawat.terbaru.dan.tersedih;

import android.content.Context;

/**
 * The app's name, for share texts that have no track to name.
 */
public final class AppNameProvider {
    private AppNameProvider() {
    }

    public static int getAppNameResId(Context context) {
        return context.getApplicationInfo().labelRes;
    }

    public static String getAppName(Context context, int appNameResId) {
        return context.getString(appNameResId);
    }
}
