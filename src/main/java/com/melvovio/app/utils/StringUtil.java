/*
 * Treats null and zero-length text as empty; a space counts as content.
 */
package com.melvovio.app.utils;

public final class StringUtil {

    private StringUtil() {
    }

    public static boolean isEmpty(String value) {
        return null == value || value.isEmpty();
    }
}
