/*
 * Builds a display name from two optional parts, e.g. ("A", "B") gives "A B", (null, "B") gives
 * "B", and two empty parts give "".
 */
package com.melvovio.app.utils;

public final class NameUtils {

    private NameUtils() {
    }

    /**
     * First name and name joined by a space, leaving out the parts that are empty.
     */
    public static String getFullName(String firstName, String name) {
        if (StringUtil.isEmpty(firstName)) return StringUtil.isEmpty(name) ? "" : name;
        return StringUtil.isEmpty(name) ? firstName : firstName + " " + name;
    }
}
