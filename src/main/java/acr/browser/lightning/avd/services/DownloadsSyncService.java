/*
 * Background service that removes saved-video records whose files no longer exist on disk. Each
 * start command runs scanFiles off the main thread, then posts a VideosSynced event on the UI
 * thread with whether anything was deleted.
 */
package acr.browser.lightning.avd.services;

import acr.browser.lightning.avd.models.Video;
import acr.browser.lightning.avd.models.events.VideosSynced;
import acr.browser.lightning.avd.providers.BusProvider;
import acr.browser.lightning.avd.utils.Db;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import bolts.Continuation;
import bolts.Task;

import java.io.File;
import java.util.List;
import java.util.concurrent.Callable;

import timber.log.Timber;

public class DownloadsSyncService extends Service {
  /**
   * Derived from the hashCode of the simple class name, so it stays the same as long as the class
   * name does.
   */
  public static final int REQUEST_UID =
      DownloadsSyncService.class.getSimpleName().hashCode();

  @Override public IBinder onBind(Intent intent) {
    return null;
  }

  /**
   * Returns true if at least one record was deleted. It returns false when the database gives null
   * or every listed file still exists, and records with no path are skipped.
   */
  public Task<Boolean> scanFiles() {
    return Task.callInBackground(new Callable<Boolean>() {
      @Override public Boolean call() {
        List<Video> videos = Db.Videos.getAllCompleted();
        if (videos == null) {
          Timber.e("No saved videos found");
          return false;
        }
        boolean hasChanged = false;
        for (Video video : videos) {
          if (video == null || TextUtils.isEmpty(video.getPath())) {
            continue;
          }
          File file = new File(video.getPath());
          if (!file.exists()) {
            Timber.e("Video File: " + video.getPath() + " deleted externally");
            Db.Videos.delete(video.getId());
            hasChanged = true;
          }
        }
        return hasChanged;
      }
    });
  }

  @Override public void onCreate() {
    super.onCreate();
    Timber.i("onCreate");
  }

  @Override public void onDestroy() {
    super.onDestroy();
    Timber.i("onDestroy");
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    Timber.i("Syncing stories and reading lists");

    // The continuation runs on the UI thread so the bus post happens there. A faulted task posts
    // nothing.
    scanFiles().continueWith(new Continuation<Boolean, Void>() {
      @Override public Void then(Task<Boolean> task) {
        Timber.i("Update finished");
        if (task == null || task.isFaulted()) {
          Timber.e("Failed to scan files, or no changes detected");
          return null;
        }
        Timber.i("Video files updated: " + String.valueOf(task.getResult()));

        BusProvider.getBus().post(new VideosSynced(task.getResult()));
        return null;
      }
    }, Task.UI_THREAD_EXECUTOR);
    // Nothing here stops the service after the scan.
    return START_STICKY;
  }
}
