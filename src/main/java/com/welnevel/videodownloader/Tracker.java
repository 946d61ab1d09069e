package com.welnevel.videodownloader;

import timber.log.Timber;

/**
 * Usage events; they are written to the log.
 */
public class Tracker {
    public static void trackEvent(String category, String action, String label) {
        Timber.i("Event " + category + "/" + action + "/" + label);
    }
}
