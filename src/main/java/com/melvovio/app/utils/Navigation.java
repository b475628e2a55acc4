/*
 * Sends every screen to MainActivity, marking which screen to show with an int extra.
 */
package com.melvovio.app.utils;

import android.app.Activity;
import android.content.Intent;

import com.melvovio.app.MainActivity;

/**
 * Opens a screen of the app in its own MainActivity, with the intent's extras as the screen's
 * arguments and the given title.
 */
public final class Navigation {

    /**
     * Values for the "screen" extra.
     */
    public static final int NOTE_EDIT = 1;
    public static final int NOTE_DETAIL = 2;

    private Navigation() {
    }

    public static void navigate(Activity activity, Intent intent, int screen, String title) {
        // setClass replaces any target already on the intent, while its extras are kept.
        intent.setClass(activity, MainActivity.class);
        intent.putExtra("screen", screen);
        intent.putExtra("title", title);
        activity.startActivity(intent);
    }
}
