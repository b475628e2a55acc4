/*
 * Hands each call to Database and copies the resulting DataObjects into TCObjects that share their
 * column maps. Lookups take a column and a value for an equality or IS NULL test, as
 * Database.findAllSorted builds it.
 */
package com.melvovio.app.utils.db;

import com.melvovio.app.utils.DataObject;
import com.melvovio.app.utils.TCObject;
import com.melvovio.app.utils.database.Database;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The older name of Database, with rows as TCObjects: each call hands on to Database.
 */
public final class DB {

    private DB() {
    }

    public static TCObject getFirstObject(String table, String column, String value) {
        final List<TCObject> rows = getList(table, column, value);
        // Reads every matching row and keeps the first; no match gives an empty TCObject rather
        // than null.
        return rows.isEmpty() ? new TCObject(new HashMap<String, String>()) : rows.get(0);
    }

    public static List<TCObject> getList(String table, String column, String value) {
        return getSortedList(table, column, value, null);
    }

    public static List<TCObject> getSortedList(String table, String whereColumn, String value, String orderBy) {
        return toTCObjects(Database.findAllSorted(table, whereColumn, value, orderBy));
    }

    /**
     * Runs the SQL with no bound parameters.
     */
    public static List<TCObject> query(String sql) {
        return toTCObjects(Database.query(sql));
    }

    public static void remove(String table, String column, String value) {
        Database.delete(table, column, value);
    }

    private static List<TCObject> toTCObjects(List<DataObject> rows) {
        final List<TCObject> objects = new ArrayList<>(rows.size());
        for (DataObject row : rows) {
            // The new TCObject wraps the same map, so no values are copied.
            objects.add(new TCObject(row.values));
        }
        return objects;
    }
}
