/*
 * Looks up string resources by name at run time, falling back to the key, and fills a TextView in
 * a layout with such a text.
 */
package com.melvovio.app.utils.localization;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

/**
 * The app's texts by key, from its string resources. A key without a string is returned as it is.
 */
public final class Localization {

    private Localization() {
    }

    public static String getString(Context context, String key) {
        final int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        // getIdentifier gives 0 when no string has that name, e.g. an unknown key "x" comes back
        // as "x".
        return 0 == id ? key : context.getString(id);
    }

    /**
     * The view with that id must be a TextView inside root, or the cast or the call fails.
     */
    public static void setText(View root, int id, String key) {
        ((TextView) root.findViewById(id)).setText(getString(root.getContext(), key));
    }
}
