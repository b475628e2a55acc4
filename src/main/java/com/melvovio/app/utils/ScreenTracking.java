/*
 * Names screens and writes each screen view to the Android log.
 */
package com.melvovio.app.utils;

import android.util.Log;

import androidx.fragment.app.Fragment;

/**
 * Stand-in for the analytics service's screen views, which is not rebuilt here: each view is only
 * logged.
 */
public final class ScreenTracking {

    private ScreenTracking() {
    }

    /**
     * The screen's name: module type id, kind and, where given, the item id, joined by "/".
     */
    public static String createScreen(String moduleTypeId, String kind, String id) {
        // E.g. ("12", "detail", "5") gives "12/detail/5", and a null id gives "12/detail".
        return moduleTypeId + "/" + kind + (null == id ? "" : "/" + id);
    }

    public static void track(Fragment fragment, String screen) {
        // Logged with tag ScreenTracking: the fragment's class name, then the screen name.
        Log.i("ScreenTracking", fragment.getClass().getSimpleName() + " " + screen);
    }
}
