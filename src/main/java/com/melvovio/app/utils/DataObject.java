/*
 * Wraps a map from column name to text for one row; lookups, presence checks and equality all go
 * to that map.
 */
package com.melvovio.app.utils;

import java.util.HashMap;
import java.util.Map;

/**
 * One database row as column name to value. Columns that are NULL are left out, so has() is false
 * for them. Two objects with the same values are equal.
 */
public class DataObject {

    public final Map<String, String> values;

    public DataObject() {
        this(new HashMap<String, String>());
    }

    /**
     * Keeps the given map itself rather than a copy, so later changes through either reference
     * show in both; DB's TCObjects share maps this way.
     */
    public DataObject(Map<String, String> values) {
        this.values = values;
    }

    public String get(String key) {
        return values.get(key);
    }

    /**
     * A key that is missing or maps to null gives defaultValue either way, e.g.
     * getOrDefault("title", "x") on a row without title gives "x".
     */
    public String getOrDefault(String key, String defaultValue) {
        final String value = values.get(key);
        return null == value ? defaultValue : value;
    }

    public boolean has(String key) {
        return values.containsKey(key);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataObject && values.equals(((DataObject) o).values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }
}
