/*
 * Wraps the system log; Dev.error writes at error level with the given tag.
 */
package com.melvovio.app.utils;

import android.util.Log;

public final class AppLog {

    private AppLog() {
    }

    /**
     * Messages for developers, written to the system log.
     */
    public static final class Dev {

        private Dev() {
        }

        public static void error(String tag, String message) {
            Log.e(tag, message);
        }
    }
}
