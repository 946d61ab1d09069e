/*
 * Builds the keyword string for banner and interstitial requests from the app's version code and
 * the three-letter country of the device locale.
 */
package com.ixmevan.videodownloader.ui.ads;

import acr.browser.lightning.BrowserApp;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Locale;
import java.util.MissingResourceException;

import timber.log.Timber;

public class Misc {

    public static String getAdKeyWords() {
        String adLocale = "";

        try {
            // getISO3Country throws MissingResourceException when no three-letter code exists.
            // adLocale then stays empty.
            adLocale = BrowserApp.Companion.getContext().getResources().getConfiguration().locale.getISO3Country();
        } catch (MissingResourceException e) {
            Timber.d("Failed to get country code: " + e.getMessage());
        }
        // US is the fallback when the device locale has no three-letter country code, or none at all.
        if (adLocale.isEmpty()) {
            adLocale = Locale.US.getISO3Country();
        }

        // Example: version code 12 on a device with no country gives
        // "app_version:12,app_locale:USA".
        return "app_version:" + getApplicationCodeVersion(BrowserApp.Companion.getContext()) + ",app_locale:" + adLocale;
    }

    /**
     * Returns -1 when the package manager cannot find this app's own package.
     */
    private static int getApplicationCodeVersion(final Context context) {
        try {
            final PackageInfo pkgInfo =
                    context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            return pkgInfo.versionCode;
        } catch (final PackageManager.NameNotFoundException e) {
            return -1;
        }
    }
}
