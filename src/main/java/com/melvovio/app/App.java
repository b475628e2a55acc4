/*
 * Keeps the application object in a static field for getContext, which returns null until onCreate
 * has run; the database is opened right after it is set.
 */
package com.melvovio.app;

import android.app.Application;
import android.content.Context;

import com.melvovio.app.utils.database.Database;

/**
 * Opens the app's database at start and holds the context that the static helpers read.
 */
public class App extends Application {

    private static App instance;

    public static Context getContext() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Database.open(this);
    }
}
