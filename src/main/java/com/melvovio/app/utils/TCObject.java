/*
 * Wraps the given column map without copying; equality comes from DataObject, so a TCObject equals
 * a DataObject with the same values.
 */
package com.melvovio.app.utils;

import java.util.Map;

/**
 * The row type of DB, the older name of Database: the same DataObject.
 */
public class TCObject extends DataObject {

    public TCObject(Map<String, String> values) {
        super(values);
    }
}
