/*
 * Answers whether a package is installed by delegating to LaunchIntents.isInstalled.
 */
package com.welnevel.videodownloader.util;

import android.content.Context;

public class PackageUtils {
    public static boolean isPackageInstalled(Context context, String packageName) {
        return LaunchIntents.isInstalled(context, packageName);
    }
}
