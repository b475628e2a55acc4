/*
 * Logs events through a single shared instance.
 */
package com.melvovio.app.utils;

import android.util.Log;

import java.util.Arrays;

/**
 * Stand-in for the analytics service, which is not rebuilt here: each event is only logged.
 */
public final class Stats {

    public static final Stats tracker = new Stats();

    private Stats() {
    }

    public void track(String... event) {
        // Parts are logged as a bracketed list, e.g. [open, notes].
        Log.i("Stats", Arrays.toString(event));
    }
}
