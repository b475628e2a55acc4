/*
 * Gives a colour by its resource name, passing the lookup to ThemeColors.
 */
package com.melvovio.app.utils;

public final class ColorConfig {

    private ColorConfig() {
    }

    public static int getColor(String name) {
        return ThemeColors.get(name);
    }
}
