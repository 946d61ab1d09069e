package acr.browser.lightning.avd.models;

import acr.browser.lightning.BrowserApp;

import android.util.Log;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

/**
 * A Timber tree that appends each log line as HTML to the file "logcat.html"
 * in the application's internal storage. The file is emptied when the tree is created.
 */
public class FileLoggingTree extends Timber.DebugTree {
    // The name of the log file in internal storage
    public static final String LOG_FILE = "logcat.html";
    private static final String TAG = FileLoggingTree.class.getSimpleName();

    // The file that will be created in internal storage and then will be filled with logs
    private File logFile;

    /**
     * Creating the tree empties any existing log, so each tree starts a fresh file.
     */
    public FileLoggingTree() {
        File filesDir = BrowserApp.Companion.getContext().getFilesDir();
        try {
            logFile = new File(filesDir, LOG_FILE);
            boolean created = logFile.createNewFile();
            Log.d(TAG, "Logger file " + logFile.getAbsolutePath() + " created: " + created);
            if(!created) {
                OutputStream fos = new FileOutputStream(logFile, false);
                // The stream is opened with append set to false, so writing nothing truncates the
                // file to zero bytes.
                fos.write("".getBytes());
                fos.close();
            }
        } catch (Exception e) {
            // On failure logFile may still be set but the file may not exist, so log() checks that
            // it exists.
            Log.e(TAG, "Failed to create logging file in: " + filesDir.getAbsolutePath());
        }
    }

    @Override
    protected void log(int priority, String tag, @NonNull String message, Throwable t) {
        try {
            // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
            String date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault()).format(new Date());
            // Logging stops quietly if the file could not be made or was deleted later.
            if (logFile == null || !logFile.exists())
                return;

            // The stream is opened in append mode and closed on every line, so no handle stays
            // open between calls.
            OutputStream fos = new FileOutputStream(logFile, true);
            fos.write(("<p><b>" + date + "</b>&nbsp<i>" + getLogLevel(priority) + "/" + tag + "</i>:&nbsp" + message + "</p>").getBytes());
            fos.close();
        }
        catch (Exception e) {
            Log.e(TAG, "Error while logging into file : " + e);
        }
    }

    private String getLogLevel(int priority) {
        switch (priority) {
            case Log.DEBUG: return "D";
            case Log.ASSERT: return "A";
            case Log.ERROR: return "E";
            case Log.INFO: return "I";
            case Log.VERBOSE: return "V";
            case Log.WARN: return "W";
            // Priorities outside the six android.util.Log levels are shown as "U".
            default: return "U";
        }
    }
}
