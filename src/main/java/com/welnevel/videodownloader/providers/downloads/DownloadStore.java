/*
 * Keeps rows in a private SQLite database file, downloads.db, that holds one downloads table. The
 * constructor opens or creates the database and its table, so a DownloadStore must exist before
 * any insert or query. addCompletedDownload inserts one row and returns its id. query reads back
 * the row whose _id equals the id set on a Query.
 */
package com.welnevel.videodownloader.providers.downloads;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import acr.browser.lightning.BrowserApp;

/**
 * The app's own record of completed downloads, with the columns of the system's download records
 * that its readers use.
 */
public class DownloadStore {
    private final SQLiteDatabase db;

    public DownloadStore(ContentResolver resolver, String packageName) {
        db = BrowserApp.Companion.getContext().openOrCreateDatabase("downloads.db", Context.MODE_PRIVATE, null);
        // IF NOT EXISTS lets every new DownloadStore run this against an existing database without
        // failing.
        db.execSQL("CREATE TABLE IF NOT EXISTS downloads (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
                + " description TEXT, media_type TEXT, local_filename TEXT, total_size INTEGER)");
    }

    public long addCompletedDownload(String title, String description, boolean isMediaScannerScannable, String mimeType,
                                     String path, long length, boolean showNotification) {
        ContentValues values = new ContentValues();
        values.put("title", title);
        values.put("description", description);
        values.put("media_type", mimeType);
        values.put("local_filename", path);
        values.put("total_size", length);
        // SQLiteDatabase.insert returns the new row id, or -1 when the insert fails.
        return db.insert("downloads", null, values);
    }

    public Cursor query(Query query) {
        // Only the id filter applies. A Query whose id was never set searches for 0, which
        // AUTOINCREMENT never assigns, so the cursor comes back empty.
        return db.query("downloads", null, "_id = ?", new String[] { String.valueOf(query.id) }, null, null, null);
    }

    public static class Query {
        private long id;

        public Query setFilterById(long id) {
            this.id = id;
            return this;
        }
    }
}
