/*
 * Wraps PackageManager lookups: the launcher intent for this app or for any named package, and
 * whether a package is installed.
 */
package com.welnevel.videodownloader.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class LaunchIntents {
    /**
     * The intent that opens this app, as the launcher does.
     */
    public static Intent getLaunchIntent(Context context) {
        return getLaunchIntent(context, context.getPackageName());
    }

    public static Intent getLaunchIntent(Context context, String packageName) {
        // PackageManager returns null here when the package is absent or has no launcher activity.
        return context.getPackageManager().getLaunchIntentForPackage(packageName);
    }

    public static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
