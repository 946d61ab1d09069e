/*
 * Reads and writes settings in the private SharedPreferences file named by SHARED_PREFS, reaching
 * it each time through the application context from BrowserApp, which must be available before any
 * method runs. It supplies the home page address with a resource default, a user id created on
 * first request, and a one-way feedback flag.
 */
package acr.browser.lightning.avd.utils;

import acr.browser.lightning.BrowserApp;
import acr.browser.lightning.R;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.UUID;

public class Prefs {

    public static final String USER_ID = "uniqueUserId";
    public static final String SHARED_PREFS = "AVDPrefs";
    public static final String SETTINGS_TEMP_DIR = "tempVideos";
    public static final String SETTINGS_DOWNLOAD_PATH = "DownloadPath";
    public static final String SETTINGS_DIRECT_DOWNLOAD = "DirectDownload";
    public static final String SETTINGS_HOME_PAGE = "HomePage";
    public static final String SENT_UNSUPPORTED_FEEDBACK = "ffmpegUnsupportedFeedback";

    public static String getHomePage() {
        // read the main/home url
        SharedPreferences prefs = BrowserApp.Companion.getContext().getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        // Until a home page is stored, returns the main_default_url string resource.
        return prefs.getString(SETTINGS_HOME_PAGE, BrowserApp.Companion.getContext().getString(R.string.main_default_url));
    }

    public static String getUniqueUserId() {
        SharedPreferences sharedPref = BrowserApp.Companion.getContext().getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);

        // The id is generated only when the key is absent, so later calls return the same value
        // until the app's data is cleared.
        if (!sharedPref.contains(USER_ID)) {
            SharedPreferences.Editor editor = sharedPref.edit();
            String uuid = UUID.randomUUID().toString();
            editor.putString(USER_ID, TextUtils.isEmpty(uuid) ? "UNKNOWN" : uuid);
            // apply writes to disk asynchronously but updates the in-memory values at once, so the
            // read below already sees the new id.
            editor.apply();
        }

        return sharedPref.getString(USER_ID, "UNKNOWN");
    }

    public static boolean isUnsupportedFeedbackSent() {
        SharedPreferences prefs = BrowserApp.Companion.getContext().getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        return prefs.getBoolean(SENT_UNSUPPORTED_FEEDBACK, false);
    }

    /**
     * Nothing in this class clears the flag, so once set, isUnsupportedFeedbackSent returns true
     * from then on.
     */
    public static void setUnsupportedFeedbackSent() {
        SharedPreferences.Editor settings = BrowserApp.Companion.getContext()
                .getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE).edit();
        settings.putBoolean(SENT_UNSUPPORTED_FEEDBACK, true);
        settings.apply();
    }
}
