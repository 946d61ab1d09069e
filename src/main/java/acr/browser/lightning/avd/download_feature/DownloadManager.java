/*
 * Runs each started download on its own thread, and the thread stored in worker is the current
 * one: each later start replaces it, and stop() clears it. The thread opens the link; for a
 * chunked link it reads the playlist into segment URLs, then writes the body or each segment in
 * order into one target file. Only a thread that is still current records the file on its video,
 * calls the listeners, and finally clears the name and stops the service. A replaced thread quits
 * copying at its next buffer and changes nothing shared.
 */
package acr.browser.lightning.avd.download_feature;

import acr.browser.lightning.BrowserApp;
import acr.browser.lightning.avd.models.Video;
import acr.browser.lightning.avd.models.events.EvVideoDownloaded;
import acr.browser.lightning.avd.utils.Db;
import acr.browser.lightning.preference.UserPreferences;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.IBinder;
import android.provider.MediaStore;
import android.text.TextUtils;

import org.greenrobot.eventbus.EventBus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Downloads one found video at a time into the download folder as "name.type"; a chunked (m3u or
 * m3u8) link is a playlist whose segments are appended into that file. The file grows as it
 * downloads, which is what the rows show as progress.
 */
public class DownloadManager extends Service {
    /**
     * Set in onCreate and cleared in onDestroy, so the static stop() can reach the live instance.
     */
    private static volatile DownloadManager service;
    /**
     * Name from the latest start. stop() clears it, and so does the current thread when it ends.
     */
    private static volatile String currentName;
    private static onServiceDestroyed serviceDestroyedListener;
    private static onDownloadFailExceptionListener downloadFailListener;
    private static OnLinkNotFoundListener linkNotFoundListener;

    /**
     * Each download thread compares this with itself before each write and before reporting, so
     * replacing or clearing it cancels the old thread.
     */
    private volatile Thread worker;

    public interface onServiceDestroyed {
        void onDownloadManagerDestroyed();
    }

    public interface onDownloadFailExceptionListener {
        void onDownloadFailException(String message);
    }

    public interface OnLinkNotFoundListener {
        void onLinkNotFound();
    }

    /**
     * An IOException subclass, so open() can throw it under its own signature, and download()
     * catches it first to tell a missing link (empty, or HTTP 404) from other failures.
     */
    private static class LinkNotFoundException extends IOException {
    }

    public static void setOnServiceDestroyedListener(onServiceDestroyed listener) {
        serviceDestroyedListener = listener;
    }

    public static void setOnDownloadFailExceptionListener(onDownloadFailExceptionListener listener) {
        downloadFailListener = listener;
    }

    public static void setOnLinkNotFoundListener(OnLinkNotFoundListener listener) {
        linkNotFoundListener = listener;
    }

    public static String getNameOfCurrentDownload(Context context) {
        return currentName;
    }

    public static String getDownloadFolder() {
        return new UserPreferences().getDownloadDirectory();
    }

    /**
     * The folder of the video snapshots.
     */
    public static File prepareTargetDirectory() {
        File dir = new File(BrowserApp.Companion.getContext().getFilesDir(), "thumbnails");
        dir.mkdirs();
        return dir;
    }

    /**
     * Ends the running download, leaving what was written so far, and stops the service.
     */
    public static void stop() {
        // Reads the volatile field once, so the null check and the calls that follow use the same
        // instance.
        DownloadManager running = service;
        currentName = null;
        if (running != null) {
            // The thread leaves its copy loop and skips saving, reporting and its own cleanup, and
            // the part already written stays on disk.
            running.worker = null;
            running.stopSelf();
        }
    }

    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Class<?> serviceClass, Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(info.service.getClassName())) return true;
        }
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        service = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With no intent there is nothing to download, so the service stops at once.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // A missing id reads as 0 and a missing chunked flag as false.
        final long id = intent.getLongExtra("id", 0);
        final String link = intent.getStringExtra("link");
        final boolean chunked = intent.getBooleanExtra("chunked", false);
        final String name = intent.getStringExtra("name");
        // Name "clip" and type "mp4" give clip.mp4 in the folder. The folder is read from the
        // preferences on every start, so a change of folder applies to the next download.
        final File target = new File(getDownloadFolder(), name + "." + intent.getStringExtra("type"));
        currentName = name;
        Thread thread = new Thread() {
            @Override public void run() {
                download(this, id, link, chunked, target);
            }
        };
        // Setting worker before start makes the new thread current from its first check, and a
        // thread still running from an earlier start quits at its next buffer.
        worker = thread;
        thread.start();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        service = null;
        // The listener stands for the next destroy only.
        onServiceDestroyed listener = serviceDestroyedListener;
        serviceDestroyedListener = null;
        if (listener != null) listener.onDownloadManagerDestroyed();
    }

    private void download(Thread self, long id, String link, boolean chunked, File target) {
        try {
            // An empty or null link is reported as link not found, with no network call.
            if (TextUtils.isEmpty(link)) throw new LinkNotFoundException();
            InputStream in = open(link);
            List<String> segments = new ArrayList<>();
            if (chunked) {
                // Blank lines and tag lines starting with # are skipped, and closing the reader
                // also closes the playlist stream, which holds no video data.
                try (BufferedReader playlist = new BufferedReader(new InputStreamReader(in))) {
                    for (String line = playlist.readLine(); line != null; line = playlist.readLine()) {
                        line = line.trim();
                        // Each entry is resolved against the playlist URL: a line seg1.ts in a
                        // playlist at .../a/list.m3u8 becomes .../a/seg1.ts, and an absolute line
                        // stays as it is.
                        if (!line.isEmpty() && !line.startsWith("#")) segments.add(new URL(new URL(link), line).toString());
                    }
                }
                in = null;
            }
            target.getParentFile().mkdirs();
            // FileOutputStream truncates an existing file of the same name, so a repeated download
            // starts from empty.
            try (OutputStream out = new FileOutputStream(target)) {
                // A plain link copies the response body. A chunked one appends the segments in
                // playlist order, opening each only when its turn comes, and the first segment
                // that fails ends the whole download.
                if (in != null) copy(self, in, out);
                for (String segment : segments) copy(self, open(segment), out);
            }
            // A replaced or stopped thread leaves the video record alone, even if its copy
            // happened to finish.
            if (worker == self) onDownloaded(id, target);
        } catch (LinkNotFoundException e) {
            Timber.e("Link not found: " + link);
            // The listeners run on this download thread, not on the main thread.
            if (worker == self && linkNotFoundListener != null) linkNotFoundListener.onLinkNotFound();
        } catch (IOException e) {
            Timber.e("Download failed: " + e);
            if (worker == self && downloadFailListener != null) downloadFailListener.onDownloadFailException(e.getMessage());
        } finally {
            // Only the current thread clears the shared state and stops the service, so an old
            // thread that ends late cannot cut off a newer download.
            if (worker == self) {
                worker = null;
                currentName = null;
                stopSelf();
            }
        }
    }

    private static InputStream open(String link) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
        int code = connection.getResponseCode();
        // A 404 counts as link not found. Other codes of 400 or more fail with the code and the
        // link in the message, which is passed on to the fail listener.
        if (code == HttpURLConnection.HTTP_NOT_FOUND) throw new LinkNotFoundException();
        if (code >= 400) throw new IOException("HTTP " + code + " for " + link);
        return connection.getInputStream();
    }

    /**
     * Stops early, leaving the file as it is, once this download is no longer the current one.
     */
    private void copy(Thread self, InputStream in, OutputStream out) throws IOException {
        try (InputStream input = in) {
            byte[] buffer = new byte[8192];
            // worker is checked before every write, so cancelling takes effect within one 8 KB
            // buffer; the loop then just ends, the input is closed, and no exception reaches the
            // caller.
            for (int n = input.read(buffer); n != -1 && worker == self; n = input.read(buffer)) out.write(buffer, 0, n);
        }
    }

    /**
     * Stores the path on the found video, writes its snapshot where a frame can be read, and tells
     * the screens.
     */
    private void onDownloaded(long id, File file) throws IOException {
        Video video = Db.Videos.get(id);
        // If the video's row is gone by now, the file stays but gets no record, no snapshot and no
        // event.
        if (video == null) return;
        video.setPath(file.getAbsolutePath());
        video.setDownloaded(true);
        video.setUpdated(System.currentTimeMillis());
        Db.Videos.save(video);
        // When no frame can be read from the finished file (null), no snapshot is written, but the
        // event is still posted.
        Bitmap frame = ThumbnailUtils.createVideoThumbnail(file.getAbsolutePath(), MediaStore.Video.Thumbnails.MINI_KIND);
        if (frame != null) {
            try (OutputStream out = new FileOutputStream(new File(prepareTargetDirectory(), video.getThumbFileName()))) {
                frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
        // EventBus delivers on this download thread to subscribers that ask for no other thread
        // mode.
        EventBus.getDefault().post(new EvVideoDownloaded(video));
    }
}
