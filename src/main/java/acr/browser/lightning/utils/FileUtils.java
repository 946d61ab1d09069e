/*
 * Computes the public Downloads directory path once, when the class loads.
 */
package acr.browser.lightning.utils;

import android.os.Environment;

public class FileUtils {
    public static final String DEFAULT_DOWNLOAD_PATH =
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getPath();
}
