package com.welnevel.videodownloader.preferences;

import acr.browser.lightning.preference.UserPreferences;

public class Preferences {
    /**
     * The download folder of the app's settings.
     */
    public static String getDownloadDirectory() {
        return new UserPreferences().getDownloadDirectory();
    }
}
