/*
 * Reads titles from the launchers table through Database.findFirst, which gives an empty row when
 * nothing matches, so getOrDefault supplies the fallback.
 */
package com.melvovio.app.utils;

import com.melvovio.app.utils.database.Database;

/**
 * Section titles taken from the titles of the event's launchers.
 */
public final class ModuleTitles {

    private ModuleTitles() {
    }

    /**
     * The title of the event's launcher of that module type, or "" when it has none.
     */
    public static String getTitleForModuleType(String moduleTypeId, String eventId) {
        // A launcher whose title is NULL also gives "", since NULL columns are missing from the
        // row.
        return Database.findFirst("launchers", "moduletypeid = ? AND eventid = ?",
                new String[]{moduleTypeId, eventId}).getOrDefault("title", "");
    }

    /**
     * The title of the event's launcher that lists items of that type (its "type" column), or the
     * type itself when no launcher does.
     */
    public static String getTitleForType(String type, String eventId) {
        return Database.findFirst("launchers", "type = ? AND eventid = ?",
                new String[]{type, eventId}).getOrDefault("title", type);
    }
}
