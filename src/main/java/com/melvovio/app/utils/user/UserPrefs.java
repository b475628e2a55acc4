/*
 * Stores two user values in a private SharedPreferences file named "user": an e-mail address, and
 * a random id made once and then reused.
 */
package com.melvovio.app.utils.user;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The user's e-mail address and id, kept in the app's preferences.
 */
public final class UserPrefs {

    private UserPrefs() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("user", Context.MODE_PRIVATE);
    }

    /**
     * The stored address, or "" when none is stored.
     */
    public static String getEmail(Context context) {
        return prefs(context).getString("email", "");
    }

    public static void setEmail(Context context, String email) {
        // apply writes to disk in the background but updates the in-memory values at once, so a
        // following getEmail already sees the new address.
        prefs(context).edit().putString("email", email).apply();
    }

    /**
     * The id the notes server knows this user by, made on first use.
     */
    public static String getUserId(Context context) {
        String userId = prefs(context).getString("userid", null);
        if (null == userId) {
            // A random UUID, made only when none is stored; clearing the app's data therefore
            // gives a new id.
            userId = UUID.randomUUID().toString();
            prefs(context).edit().putString("userid", userId).apply();
        }
        return userId;
    }
}
