/*
 * Wraps the shared preferences file named by Prefs.SHARED_PREFS and reads two download settings
 * from it. Direct saving defaults to true, and the folder defaults to
 * FileUtils.DEFAULT_DOWNLOAD_PATH.
 */
package acr.browser.lightning.preference;

import acr.browser.lightning.BrowserApp;
import acr.browser.lightning.avd.utils.Prefs;
import acr.browser.lightning.utils.FileUtils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads the download settings that the settings screen writes.
 */
public class UserPreferences {
    private final SharedPreferences prefs = BrowserApp.Companion.getContext()
            .getSharedPreferences(Prefs.SHARED_PREFS, Context.MODE_PRIVATE);

    public boolean getDirectSave() {
        return prefs.getBoolean(Prefs.SETTINGS_DIRECT_DOWNLOAD, true);
    }

    public String getDownloadDirectory() {
        // The test writes SETTINGS_DOWNLOAD_PATH into this same file to send downloads to its own
        // folder.
        return prefs.getString(Prefs.SETTINGS_DOWNLOAD_PATH, FileUtils.DEFAULT_DOWNLOAD_PATH);
    }
}
