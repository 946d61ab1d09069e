/*
 * Stand-in for the ActiveAndroid ORM (not served by any registry): opens the app's SQLite
 * database that Model and Select work on. Only what this app calls.
 */
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public final class ActiveAndroid {
    private static SQLiteDatabase database;

    private ActiveAndroid() {
    }

    public static synchronized void initialize(Context context) {
        if (database != null) database.close();
        database = context.openOrCreateDatabase("Application.db", Context.MODE_PRIVATE, null);
        Model.createdTables.clear();
    }

    static SQLiteDatabase getDatabase() {
        if (database == null) throw new IllegalStateException("ActiveAndroid.initialize() was not called");
        return database;
    }
}
