/*
 * Owns one SQLiteOpenHelper that open sets up and every other method goes through via get, so open
 * must run before any query. query turns each cursor row into a DataObject of column text.
 * findFirst, findAll and findAllSorted build SELECT statements on top of it from table, condition
 * and order strings. save and delete write through the platform's insert and delete calls, and the
 * database file is built on first use by running schema.sql statement by statement.
 */
package com.melvovio.app.utils.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.melvovio.app.utils.DataObject;
import com.melvovio.intuitapp300000812.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * The app's SQLite database, created from res/raw/schema.sql. Rows come back as DataObjects; a
 * missing row is an empty DataObject, never null.
 */
public final class Database {

    /**
     * Set by open and replaced on every call; null until then.
     */
    private static SQLiteOpenHelper helper;

    private Database() {
    }

    public static void open(final Context context) {
        helper = new SQLiteOpenHelper(context, "app.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // The \A delimiter makes next() return the whole resource, which is then cut at
                // each semicolon, so the schema can't hold semicolons inside statements, such as
                // in string literals.
                try (Scanner schema = new Scanner(context.getResources().openRawResource(R.raw.schema), "UTF-8")) {
                    for (String statement : schema.useDelimiter("\\A").next().split(";")) {
                        // Pieces that are only whitespace, like the text after the last semicolon,
                        // are skipped.
                        if (!statement.trim().isEmpty()) db.execSQL(statement);
                    }
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    public static SQLiteDatabase get() {
        // The helper opens the database here and creates it on first use, which may do disk I/O.
        return helper.getWritableDatabase();
    }

    /**
     * Rows of a raw query; the values are bound as parameters.
     */
    public static List<DataObject> query(String sql, String... selectionArgs) {
        final List<DataObject> rows = new ArrayList<>();
        try (Cursor cursor = get().rawQuery(sql, selectionArgs)) {
            while (cursor.moveToNext()) {
                final Map<String, String> values = new HashMap<>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // Every value is read as text, so numbers come back as strings; with two
                    // columns of the same name, the later one overwrites the earlier.
                    if (!cursor.isNull(i)) values.put(cursor.getColumnName(i), cursor.getString(i));
                }
                rows.add(new DataObject(values));
            }
        }
        return rows;
    }

    public static DataObject findFirst(String table, String selection, String[] selectionArgs) {
        // LIMIT 1 keeps the read to one row; an empty result yields a new empty DataObject, so
        // getOrDefault on it gives the default.
        final List<DataObject> rows = query("SELECT * FROM " + table + " WHERE " + selection + " LIMIT 1", selectionArgs);
        return rows.isEmpty() ? new DataObject() : rows.get(0);
    }

    public static List<DataObject> findAll(String table, String column, String value) {
        return findAllSorted(table, column, value, null);
    }

    /**
     * Rows whose column equals value (IS NULL for a null value). The column may be an expression
     * that ends in the column, such as "type = 'x' AND eventid".
     */
    public static List<DataObject> findAllSorted(String table, String column, String value, String orderBy) {
        final String order = null == orderBy ? "" : " ORDER BY " + orderBy;
        // SQL's = never matches NULL, so a null value takes the IS NULL form with no parameter.
        if (null == value) return query("SELECT * FROM " + table + " WHERE " + column + " IS NULL" + order);
        // E.g. ("notes", "eventid", "7", "title") runs SELECT * FROM notes WHERE eventid = ? ORDER
        // BY title with "7" bound.
        return query("SELECT * FROM " + table + " WHERE " + column + " = ?" + order, value);
    }

    /**
     * Inserts the row, or replaces the one with the same primary key.
     */
    public static void save(String table, Map<String, String> values) {
        final ContentValues row = new ContentValues();
        for (Map.Entry<String, String> value : values.entrySet()) {
            // A null value in the map is stored as SQL NULL.
            row.put(value.getKey(), value.getValue());
        }
        get().insertWithOnConflict(table, null, row, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Removes every row whose column equals value, not just the first.
     */
    public static void delete(String table, String column, String value) {
        get().delete(table, column + " = ?", new String[]{value});
    }
}
