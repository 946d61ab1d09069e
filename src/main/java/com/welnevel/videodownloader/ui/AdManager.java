/*
 * Gives static calls into the ad code. isEnabled answers true unconditionally, keywords come from
 * Misc, and each interstitial request creates a new AdInterstitial for the activity and calls
 * maybeShow.
 */
package com.welnevel.videodownloader.ui;

import android.app.Activity;

import com.ixmevan.videodownloader.ui.ads.AdInterstitial;
import com.ixmevan.videodownloader.ui.ads.Misc;

/**
 * The other versions' way into the app's ads.
 */
public class AdManager {
    public enum AdPlacement {
        INTERSTITIAL_DOWNLOADS
    }

    public static boolean isEnabled() {
        return true;
    }

    public static String getKeywords() {
        return Misc.getAdKeyWords();
    }

    public static void showInterstitial(Activity activity, AdPlacement placement) {
        new AdInterstitial(activity).maybeShow();
    }
}
