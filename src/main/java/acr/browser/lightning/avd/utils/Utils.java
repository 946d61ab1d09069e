/*
 * Static helpers the screens call: toasts, share and view intents for URLs and videos, the store
 * page, the tutorial, the soft keyboard, a tablet check, runtime permissions, a file copy and the
 * repeating alarm for the downloads sync. None of them keeps state. Each one builds an intent or
 * calls a system service through the context it is given.
 */
package acr.browser.lightning.avd.utils;

import acr.browser.lightning.avd.models.Video;
import acr.browser.lightning.avd.network.URLs;
import acr.browser.lightning.avd.services.DownloadsSyncService;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.annotation.StringRes;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {

    public static void showToast(Context context, @StringRes int message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void shareUrl(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, url);
        // No chooser is added, so the system either picks the app or asks; if no app can send
        // text, startActivity throws ActivityNotFoundException.
        context.startActivity(intent);
    }

    /**
     * Opens this app's page in the store app, or on the store's web site when no store app is
     * installed.
     */
    public static void starApp(Context context) {
        String id = context.getPackageName();
        try {
            // The market: scheme is handled only by an installed store app. Without one, the call
            // throws ActivityNotFoundException and the web page opens instead.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + id)));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + id)));
        }
    }

    public static void showTutorial(Context context) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URLs.TUTORIAL_URL)));
    }

    public static void hideSoftKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Skipped when the system gives no input method manager.
        if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static boolean isTablet(Context context) {
        // Keeps only the size class, so screens of size class LARGE or XLARGE count as tablets,
        // since XLARGE is the higher value.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean checkForPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for the permission with the given request code when it is not granted yet.
     */
    public static boolean checkForPermission(Activity activity, int requestCode, String permission) {
        // When the permission is missing, false comes back now and the user's answer arrives later
        // in the activity's onRequestPermissionsResult under this request code.
        if (checkForPermission(activity, permission)) return true;
        ActivityCompat.requestPermissions(activity, new String[] { permission }, requestCode);
        return false;
    }

    /**
     * Plays the downloaded file, or the link of a video that is only found.
     */
    public static void showVideo(Context context, Video video) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(TextUtils.isEmpty(video.getPath()) ? Uri.parse(video.getUrl())
                : Uri.fromFile(new File(video.getPath())), "video/*");
        context.startActivity(intent);
    }

    public static void shareVideo(Context context, Video video) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("video/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(video.getPath())));
        // The chooser shows the video's title as its heading.
        context.startActivity(Intent.createChooser(intent, video.getTitle()));
    }

    public static void copyFile(File input, File output) throws IOException {
        // try-with-resources closes both streams, even on failure, and an existing output file is
        // overwritten.
        try (InputStream in = new FileInputStream(input); OutputStream out = new FileOutputStream(output)) {
            byte[] buffer = new byte[8192];
            for (int n = in.read(buffer); n != -1; n = in.read(buffer)) out.write(buffer, 0, n);
        }
    }

    /**
     * Runs DownloadsSyncService every DOWNLOADS_SYNC_INTERVAL seconds; scheduling again replaces
     * the earlier alarm.
     */
    public static void scheduleDownloadsSync(Context context) {
        // Seconds to milliseconds: an interval of 60 gives 60000, and the 1000L keeps the product
        // in long.
        long interval = Constants.DOWNLOADS_SYNC_INTERVAL * 1000L;
        PendingIntent sync = PendingIntent.getService(context, DownloadsSyncService.REQUEST_UID,
                new Intent(context, DownloadsSyncService.class), 0);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME does not wake the device. The first run comes one interval after
        // scheduling, and inexact repeats let the system shift and batch the runs.
        alarms.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + interval, interval, sync);
    }
}
