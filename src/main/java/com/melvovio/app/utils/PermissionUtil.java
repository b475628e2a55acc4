/*
 * Reads per-permission switches from the app's bool resources.
 */
package com.melvovio.app.utils;

import android.content.Context;

public final class PermissionUtil {

    private PermissionUtil() {
    }

    /**
     * True when the app's bool resource "disable_permission_check_" + name is set; without that
     * resource the check stays on.
     */
    public static boolean isPermissionCheckDisabled(Context context, String name) {
        // The name is looked up at run time, e.g. "camera" looks for
        // disable_permission_check_camera; id 0 means no such resource exists.
        final int id = context.getResources().getIdentifier("disable_permission_check_" + name, "bool", context.getPackageName());
        return 0 != id && context.getResources().getBoolean(id);
    }
}
