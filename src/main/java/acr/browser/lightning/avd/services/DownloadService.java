/*
 * Runs a foreground service that turns video URLs into MP4 files one at a time by running FFmpeg
 * on them; the URLs arrive as VideoFoundEvent posts on the bus. Found videos wait in a FIFO queue.
 * startDownload takes the head, and convert runs FFmpeg and parses its progress lines into a
 * Download that drives the progress notification. When FFmpeg finishes, a non-empty output file is
 * saved to the database and announced on the bus and to any bound listener, and the next queued
 * video starts. One ongoing notification, rebuilt by createNotification on each state change,
 * carries cancel and shutdown actions that come back through onStartCommand.
 */
package acr.browser.lightning.avd.services;

import acr.browser.lightning.BrowserApp;
import acr.browser.lightning.MainActivity;
import acr.browser.lightning.R;
import acr.browser.lightning.avd.models.Download;
import acr.browser.lightning.avd.models.Video;
import acr.browser.lightning.avd.models.events.FFMpegSupported;
import acr.browser.lightning.avd.models.events.NotificationHandledEvent;
import acr.browser.lightning.avd.models.events.VideoDownloadedEvent;
import acr.browser.lightning.avd.models.events.VideoFoundEvent;
import acr.browser.lightning.avd.providers.BusProvider;
import acr.browser.lightning.avd.services.interfaces.VideoDownloadedListener;
import acr.browser.lightning.avd.utils.Db;
import acr.browser.lightning.avd.utils.Notif;
import acr.browser.lightning.avd.utils.Utils;
import acr.browser.lightning.preference.UserPreferences;
import acr.browser.lightning.utils.FileUtils;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.FFmpegLoadBinaryResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.squareup.otto.Subscribe;

import java.io.File;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;
import java.util.Random;

import javax.inject.Inject;

import timber.log.Timber;

@Deprecated
public class DownloadService extends Service {
  public static final String START_ACTION = "com.myboyfriendisageek.videocatcher.demo.startDownloadService";
  public static final String CLOSE_ACTION = "com.myboyfriendisageek.videocatcher.demo.closeDownloadService";
  public static final String CANCEL_ACTION = "com.myboyfriendisageek.videocatcher.demo.cancelDownloadService";

  /**
   * Every startForeground call uses this same id, so each rebuilt notification replaces the
   * previous one instead of adding another.
   */
  private static final int NOTIFICATION_ID = 8989989;

  @Inject
  UserPreferences userPreferences;

  /**
   * Guarded by synchronizing on the queue itself, since bus events, unbinds and FFmpeg callbacks
   * all touch it. Videos are converted in the order they were added.
   */
  private final Queue<Video> downloadsQueue = new LinkedList<>();
  private final LocalBinder binder = new LocalBinder();

  /**
   * Built lazily from FFmpeg output of the running conversion. It is null before the first useful
   * line, after finish or cancel, and while idle, and it decides whether a progress bar and cancel
   * action are shown.
   */
  private Download currentDownload;
  /**
   * Counts videos saved by this service instance. It feeds the number and plural form in the
   * notification text.
   */
  private int downloadsCount = 0;

  /**
   * True from creation and on each bind or rebind, and false after unbind. While false, the
   * notification offers a shutdown action and CLOSE_ACTION is honoured.
   */
  private boolean hasClients;
  private boolean isServiceRunning;
  /**
   * Set only in FFmpeg's onStart callback and cleared on finish, cancel or an execute exception.
   * convert refuses to start while it is true.
   */
  private boolean isDownloading;
  private boolean isFFmpegLoaded = false;
  private boolean isFFmpegSupported = false;

  @Override
  public void onCreate() {
    super.onCreate();
    Timber.i("onCreate");
    BrowserApp.getAppComponent().inject(this);
    // Set before the first notification is built, so that notification carries no shutdown action.
    hasClients = true;

    startServiceWithNotification();

    try {
      // Registration lets the @Subscribe methods below receive VideoFoundEvent and
      // NotificationHandledEvent posts.
      BusProvider.getBus().register(this);
    } catch (Exception e) {
      Timber.e("Bus Register Error: " + e.getMessage());
    }
  }

  @Override public IBinder onBind(Intent intent) {
    Timber.i("onBind()");
    hasClients = true;
    return binder;
  }

  @Override public void onRebind(Intent intent) {
    Timber.i("onRebind()");
    hasClients = true;
    // Rebuilding drops the shutdown action now that a client is bound again.
    createNotification(null, null);
  }

  /**
   * Returning true makes the system call onRebind for later binds instead of onBind.
   */
  @Override public boolean onUnbind(Intent intent) {
    Timber.i("onUnbind()");
    hasClients = false;

    synchronized (downloadsQueue) {
      // With no client, nothing queued and no conversion running, the service stops. Otherwise it
      // keeps running and the notification is rebuilt so it now shows the shutdown action.
      if (downloadsQueue.size() == 0 && !isDownloading) {
        Timber.i("No more downloads. Exiting");
        stopMyService();
        return true;
      }
    }
    createNotification(null, null);
    return true;
  }

  @Override public void onDestroy() {
    super.onDestroy();
    Timber.i("onDestroy");
    try {
      BusProvider.getBus().unregister(this);
    } catch (Exception e) {
      Timber.e("Bus Register Error: " + e.getMessage());
    }
  }

  /**
   * START_ACTION starts the service and notification once. CLOSE_ACTION stops only when no client
   * is bound. CANCEL_ACTION ends the current conversion and moves on. A null intent, as delivered
   * when the system restarts a sticky service, stops it.
   */
  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    Timber.e("onStartCommand: " + (intent != null ? intent.getAction() : "null"));

    if (intent != null) {
      if (START_ACTION.equals(intent.getAction())) {
        startServiceWithNotification();
      } else if (CLOSE_ACTION.equals(intent.getAction()) && !hasClients) {
        stopMyService();
      } else if (CANCEL_ACTION.equals(intent.getAction())) {
        FFmpeg ffmpeg = FFmpeg.getInstance(BrowserApp.Companion.getContext());
        if (ffmpeg != null && ffmpeg.isFFmpegCommandRunning()) {
          ffmpeg.killRunningProcesses();
          // Wait until the running FFmpeg process has stopped
          while (ffmpeg.isFFmpegCommandRunning()) {
            Timber.d("FFmpeg not killed yet");
          }
        }
        // State is cleared before startDownload so convert's isDownloading check does not reject
        // the next queued video. The cancelled video is not re-queued.
        isDownloading = false;
        currentDownload = null;
        updateNotification(null);
        startDownload();
      }
    } else {
      stopMyService();
    }
    return START_STICKY;
  }

  /**
   * Clears isServiceRunning so a later startServiceWithNotification reloads FFmpeg and rebuilds
   * the notification. Any running FFmpeg command is killed, not waited for.
   */
  private void stopMyService() {
    stopForeground(true);
    stopSelf();
    isServiceRunning = false;
    FFmpeg ffmpeg = FFmpeg.getInstance(BrowserApp.Companion.getContext());
    if (ffmpeg != null && ffmpeg.isFFmpegCommandRunning()) {
      ffmpeg.killRunningProcesses();
    }
  }

  @Subscribe
  public void onVideoFound(VideoFoundEvent event) {
    // Events with no video or an empty URL are dropped before touching the queue.
    if (event == null || event.video == null || TextUtils.isEmpty(event.video.getUrl())) {
      Timber.e("Failed VideoFoundEvent event: null");
      return;
    } else {
      Timber.e("VideoFoundEvent event: " + event.video.getUrl());
    }

    synchronized (downloadsQueue) {
      downloadsQueue.add(event.video);
    }

    // If a conversion is running, the video just waits in the queue; onFinish starts it later.
    if (!isDownloading) {
      startDownload();
    }
  }

  @Subscribe
  public void onNotificationHandled(NotificationHandledEvent event) {
    if (event == null) {
      Timber.e("Failed NotificationHandledEvent event: null");
      return;
    }

    createNotification(null, null);
  }

  public boolean isFFmpegLoaded() {
    return isFFmpegLoaded;
  }

  public boolean isFFmpegSupported() {
    return isFFmpegSupported;
  }

  /**
   * Takes the head under the queue lock. An empty queue ends the chain of conversions quietly.
   */
  private void startDownload() {
    final Video video;
    synchronized (downloadsQueue) {
      video = downloadsQueue.poll();
    }
    if (video == null) return;
    convert(video);
  }

  /**
   * FFmpeg reads directly from the URL and writes to the output path. The handler callbacks update
   * the shared state and chain the next download when done.
   */
  private void convert(final Video video) {
    if (isDownloading) {
      Timber.e("Download already in progress. Ignoring URL " + video.getUrl());
      return;
    }
    final String videoURL = video.getUrl();
    // Names the file by milliseconds since the epoch, so two conversions in a row get their own paths.
    String name = "video_" + System.currentTimeMillis() + ".mp4";
    Timber.d("Converting " + videoURL);
    // getShouldSave picks the user's download directory when external storage may be written,
    // otherwise the app's internal tempVideos directory.
    final String path = getDownloadDir(getShouldSave()) + File.separator + name;

    FFmpeg ffmpeg = FFmpeg.getInstance(BrowserApp.Companion.getContext());

    // With no format options, FFmpeg picks the output container from the .mp4 extension of the
    // path.
    String cmd[] = new String[] { "-i", videoURL, path };

    try {
      ffmpeg.execute(cmd, new ExecuteBinaryResponseHandler() {

        @Override
        public void onStart() {
          Timber.i("FFMpeg exec started on: " + path);
          isDownloading = true;
        }

        @Override
        public void onProgress(String message) {
          Timber.d("FFMpeg exec progress: " + message);
          if (TextUtils.isEmpty(message)) {
            return;
          }
          // Lowercased so the "opening", "duration:", "frame=" and "time=" matches work whatever
          // case FFmpeg prints.
          message = message.toLowerCase();

          // An "opening" line creates the Download before any timing is known, so a progress
          // notification can appear early.
          if (message.contains("opening") && currentDownload == null) {
            currentDownload = new Download(video);
          }

          // For a line like "Duration: 00:19:03.02, start: ..." this yields a positive total.
          // Lines without a duration give -1 and are skipped.
          long duration = FFMpegExecUtils.getDuration(message);
          if (duration > 0) {
            if (currentDownload == null) {
              currentDownload = new Download(video);
            }
            currentDownload.setDuration(duration);
          }
          // Frame lines such as "frame= 1 ... time=00:10:15.02 ..." give the position reached so
          // far, which Download combines with the duration into progress.
          long time = FFMpegExecUtils.getFrameTime(message);
          if (time > 0) {
            if (currentDownload == null) {
              currentDownload = new Download(video);
            }
            currentDownload.setCurrentTime(time);
          }

          if (currentDownload != null) {
            updateProgressNotification();
          }
        }

        @Override
        public void onFailure(String s) {
          Timber.e("FFMpeg exec failed: " + s + " on path: " + path);
        }

        @Override
        public void onSuccess(String s) {
          Timber.i("FFMpeg exec succeeded: " + s);
        }

        // Runs after both success and failure, so the next queued video always starts. Only an
        // existing, non-empty output file is recorded as a saved video.
        @Override
        public void onFinish() {
          Timber.d("FFMpeg exec finished");
          isDownloading = false;
          currentDownload = null;
          File file = new File(path);
          if (file.exists() && file.length() > 0) {
            Timber.i("FFMpeg success: " + file.length() + " path: " + file.getAbsolutePath());
            video.setPath(file.getAbsolutePath());
            saveVideo(video);
          }
          startDownload();
        }
      });
    } catch (Exception e) {
      Timber.e("FFMPEG ERROR: " + e.getMessage());
      e.printStackTrace();
      isDownloading = false;
      currentDownload = null;
      startDownload();
    }
  }

  /**
   * Without WRITE_EXTERNAL_STORAGE this is false. With it, this is true when preferences were not
   * injected or direct saving is enabled.
   */
  private boolean getShouldSave() {
    if (!Utils.checkForPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
      return false;
    }
    return userPreferences == null || userPreferences.getDirectSave();
  }

  /**
   * Both directories are computed and created if missing, even though only one is returned. mkdir
   * creates only the last path element, so a missing parent leaves the fallback in use:
   * FileUtils.DEFAULT_DOWNLOAD_PATH externally, or the files dir itself internally.
   */
  private String getDownloadDir(boolean external) {
    File defaultDir = new File(userPreferences != null ? userPreferences.getDownloadDirectory() : FileUtils.DEFAULT_DOWNLOAD_PATH);

    if (!defaultDir.exists()) {
      boolean created = defaultDir.mkdir();
      Timber.i("Ext default dir created: " + created);
    }
    String extDir = defaultDir.exists() && defaultDir.isDirectory() ? defaultDir.getAbsolutePath() : FileUtils.DEFAULT_DOWNLOAD_PATH;

    File defaultTempDir = new File(getFilesDir(), "tempVideos");
    if (!defaultTempDir.exists()) {
      boolean created = defaultTempDir.mkdir();
      Timber.i("Temp dir created: " + created);
    }
    String intDir = defaultTempDir.exists() && defaultTempDir.isDirectory() ? defaultTempDir.getAbsolutePath() : getFilesDir().getAbsolutePath();

    return external ? extDir : intDir;
  }

  /**
   * Announces the video twice: on the bus for subscribers, and through the binder listener only
   * while a client is bound. The count is bumped before the notification reads it.
   */
  private void saveVideo(Video video) {
    Db.Videos.save(video);
    BusProvider.getBus().post(new VideoDownloadedEvent(video));
    if (hasClients) binder.notifyVideoDownloaded(new VideoDownloadedEvent(video));
    ++downloadsCount;
    currentDownload = null;
    updateNotification(video);
  }

  /**
   * Called from onCreate and START_ACTION. The isServiceRunning guard keeps FFmpeg from being
   * loaded twice.
   */
  void startServiceWithNotification() {
    if (isServiceRunning) {
      Timber.d("Service is already running");
      return;
    }

    loadFFMpeg();
    createNotification(null, null);
    isServiceRunning = true;
  }

  /**
   * With a valid video, tapping opens MainActivity with the extra "OpenDownloadedVideoById". The
   * text is the count plus the matching plural, for example 3 followed by the plural form for
   * three.
   */
  private void updateNotification(Video video) {
    PendingIntent intent = null;
    if (video != null && !TextUtils.isEmpty(video.getUrl())) {
      Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
      notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
          | Intent.FLAG_ACTIVITY_CLEAR_TASK);
      notificationIntent.putExtra("OpenDownloadedVideoById", video.getId());
      // Extras are not part of PendingIntent identity, so this and the default intent in
      // createNotification share request code 0 and one PendingIntent. FLAG_UPDATE_CURRENT makes
      // whichever was built last set its extras.
      intent = PendingIntent.getActivity(this, 0, notificationIntent,
          PendingIntent.FLAG_UPDATE_CURRENT);
    } else {
      Timber.w("Video null or invalid URL. Set intent to default");
    }
    createNotification(intent, String.format(Locale.getDefault(), "%d %s", downloadsCount, getResources().getQuantityString(R.plurals.download, downloadsCount)));
  }

  /**
   * Before any video is saved the text is just the in-progress string. Afterwards it is the count
   * and plural plus status strings, with the in-progress string appended while progress is below
   * 97.
   */
  private void updateProgressNotification() {
    if (currentDownload == null) {
      Timber.e("No current download, cannot set progress");
      return;
    }
    int progress = currentDownload.getProgress();
    String text = null;
    if (downloadsCount > 0) {
      text = String.format(Locale.getDefault(), "%d %s %s", downloadsCount,
          getResources().getQuantityString(R.plurals.download, downloadsCount),
          progress < 97 ? getString(R.string.download_finished) + " " + getString(R.string.download_in_progress) : getString(R.string.download_finished));
    } else {
      text = getString(R.string.download_in_progress);
    }
    createNotification(null, text);
  }

  /**
   * A null intent falls back to opening MainActivity, and a null or empty message falls back to
   * the hint text.
   */
  private void createNotification(PendingIntent intent, String message) {
    if (intent == null) {
      Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
      notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
          | Intent.FLAG_ACTIVITY_CLEAR_TASK);

      intent = PendingIntent.getActivity(this, 0, notificationIntent,
          PendingIntent.FLAG_UPDATE_CURRENT);
    }

    // The channel must exist before a notification posted on the channel id can show on Android 8
    // and later.
    Notif.createNotificationChannel(this);

    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getString(R.string.default_notification_id))
        .setContentTitle(getString(R.string.app_name))
        .setContentText(TextUtils.isEmpty(message) ? getString(R.string.download_notif_hint) : message)
        .setCategory(NotificationCompat.CATEGORY_PROGRESS)
        .setOnlyAlertOnce(true)
        .setContentIntent(intent)
        .setOngoing(true)
        .setSmallIcon(R.drawable.ic_launcher_white);
    if (!hasClients) {
      builder.addAction(getShutdownAction());
    }
    // Negative progress shows an indeterminate bar, 0 to 96 a determinate bar out of
    // Download.MAX_PROGRESS, and 97 or more no bar.
    if (currentDownload != null) {
      int progress = currentDownload.getProgress();
      if (progress < 0) {
        builder.setProgress(0, 0, true);
      } else if (progress < 97) {
        builder.setProgress(Download.MAX_PROGRESS, progress, false);
      }
      builder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
      builder.addAction(getCancelAction());
    }
    Notification notification = builder.build();
    notification.flags |= Notification.FLAG_NO_CLEAR;

    // Repeating startForeground with the same id updates the shown notification and keeps the
    // service in the foreground.
    startForeground(NOTIFICATION_ID, notification);
  }

  /**
   * Loading is asynchronous. Each outcome sets isFFmpegLoaded to true, meaning the attempt has
   * ended, sets isFFmpegSupported to whether it worked, and posts FFMpegSupported with that value.
   */
  private void loadFFMpeg() {
    FFmpeg ffmpeg = FFmpeg.getInstance(this);
    try {
      ffmpeg.loadBinary(new FFmpegLoadBinaryResponseHandler() {

        @Override
        public void onFailure() {
          Timber.e("FFMpeg load failed");
          isFFmpegLoaded = true;
          isFFmpegSupported = false;
          BusProvider.getBus().post(new FFMpegSupported(false));
        }

        @Override
        public void onSuccess() {
          Timber.i("FFMpeg load succeeded");
          isFFmpegLoaded = true;
          isFFmpegSupported = true;
          BusProvider.getBus().post(new FFMpegSupported(true));
        }
      });
    } catch (FFmpegNotSupportedException e) {
      Timber.e("FFMpeg not supported: " + e.getMessage());
      isFFmpegLoaded = true;
      isFFmpegSupported = false;
      BusProvider.getBus().post(new FFMpegSupported(false));
    }
  }

  private PendingIntent getShutdownIntent() {

    Intent intent = new Intent(this, DownloadService.class);
    intent.setAction(CLOSE_ACTION);

    // nextInt(Short.MAX_VALUE + 1) gives a request code from 0 to 32767.
    return PendingIntent.getService(this, new Random().nextInt(Short.MAX_VALUE + 1), intent, 0);
  }

  private NotificationCompat.Action getShutdownAction() {

    return new NotificationCompat.Action.Builder(R.drawable.ic_action_shutdown,
        getString(R.string.button_shutdown), getShutdownIntent()).build();
  }

  private PendingIntent getCancelIntent() {

    Intent intent = new Intent(this, DownloadService.class);
    intent.setAction(CANCEL_ACTION);

    // nextInt(Short.MAX_VALUE - 2) gives a request code from 0 to 32764.
    return PendingIntent.getService(this, new Random().nextInt(Short.MAX_VALUE - 2), intent, 0);
  }

  private NotificationCompat.Action getCancelAction() {

    return new NotificationCompat.Action.Builder(R.drawable.ic_clear_black_24dp,
        getString(R.string.button_cancel), getCancelIntent()).build();
  }

  /**
   * Returned from onBind, so a bound client can reach the service and register one download
   * listener. Each set call replaces the previous listener.
   */
  public class LocalBinder extends Binder {

    private VideoDownloadedListener listener;

    public void setVideoDownloadedListener(VideoDownloadedListener listener) {
      this.listener = listener;
    }

    public void notifyVideoDownloaded(VideoDownloadedEvent event) {
      if (listener != null) listener.onVideoDownloaded(event);
    }

    public DownloadService getService() {
      return DownloadService.this;
    }
  }
}
