/*
 * Robolectric tests of video downloading. Before each test, the setup starts a local HTTP server
 * serving a generated clip, writes a temporary download folder into the preferences that
 * UserPreferences reads, sets up MainActivity and starts DownloadService. The tests post
 * VideoFoundEvent on the bus, then wait for Db.Videos rows, the foreground notification and the
 * activity's views to change. Other tests cover cancelling a stalled stream, closing the service,
 * the sync service removing rows whose files are gone, and the repeating sync alarm.
 */
package acr.browser.lightning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import acr.browser.lightning.avd.models.Video;
import acr.browser.lightning.avd.models.events.VideoFoundEvent;
import acr.browser.lightning.avd.providers.BusProvider;
import acr.browser.lightning.avd.services.DownloadService;
import acr.browser.lightning.avd.services.DownloadsSyncService;
import acr.browser.lightning.avd.utils.Db;
import acr.browser.lightning.avd.utils.Prefs;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.content.Intent;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest {
    /**
     * A fresh folder for each test, removed afterwards, so files from one test do not appear in
     * the next.
     */
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    /**
     * Static, so the clip is generated once and reused by later tests of this class.
     */
    private static byte[] clip;
    private LocalServer server;
    private Application app;
    private ActivityController<MainActivity> controller;
    private ServiceController<DownloadService> service;

    @Before
    public void start() throws Exception {
        if (clip == null) {
            File made = File.createTempFile("clip", ".mp4");
            // ffmpeg must be on the PATH. It renders 3 seconds of its test pattern at 64x48 and 10
            // frames per second, which is 30 frames, as MPEG-4; +faststart moves the index to the
            // front of the file.
            Process ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-v", "error", "-f", "lavfi", "-i", "testsrc=duration=3:size=64x48:rate=10",
                    "-c:v", "mpeg4", "-movflags", "+faststart", made.getPath()).redirectErrorStream(true).start();
            // A non-zero exit code fails the setup, so no test runs with an empty clip.
            assertEquals(0, ffmpeg.waitFor());
            clip = Files.readAllBytes(made.toPath());
            made.delete();
        }
        server = new LocalServer().put("/clip.mp4", "video/mp4", clip);
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // commit writes synchronously, so the folder is set before the activity and service start.
        app.getSharedPreferences(Prefs.SHARED_PREFS, 0).edit()
                .putString(Prefs.SETTINGS_DOWNLOAD_PATH, folder.getRoot().getPath()).commit();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Start id 1 goes with START_ACTION; the cancel test later sends ids 2 and 3.
        service = Robolectric.buildService(DownloadService.class, new Intent(DownloadService.START_ACTION)).create().startCommand(0, 1);
    }

    @After
    public void stop() {
        // Tears down in the reverse of the setup order.
        service.destroy();
        controller.pause().stop().destroy();
        server.close();
    }

    private Video found(String url) {
        // The tests depend on this bus event to make the running service fetch the url.
        Video video = DownloadsTest.found("clip", url, "mp4");
        BusProvider.getBus().post(new VideoFoundEvent(video));
        return video;
    }

    private Notification notification() {
        // The latest foreground notification from the service, whose text and actions the tests
        // check.
        return shadowOf(service.get()).getLastForegroundNotification();
    }

    @Test
    public void aFoundStreamIsConvertedIntoTheDownloadFolder() throws Exception {
        Video video = found(server.url("/clip.mp4"));
        // Waits through MainActivityTest.waitFor until exactly one row counts as downloaded; that
        // row's path must then lie in the temporary folder.
        MainActivityTest.waitFor(() -> Db.Videos.countDownloaded() == 1);
        File converted = new File(Db.Videos.get(video.getId()).getPath());
        assertEquals(folder.getRoot(), converted.getParentFile());
        assertTrue(converted.getName().endsWith(".mp4") && converted.length() > 0);
        // The notification text and the activity's download counter must both show the single
        // finished download.
        assertEquals("1 download", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("1", ((TextView) controller.get().findViewById(R.id.web_downloads_count)).getText().toString());
    }

    @Test
    public void queuedStreamsAreConvertedOneAfterTheOther() throws Exception {
        found(server.url("/clip.mp4"));
        // Posting the same url twice must still give two files, so the second one needs a distinct
        // path.
        found(server.url("/clip.mp4"));
        MainActivityTest.waitFor(() -> Db.Videos.countDownloaded() == 2);
        List<Video> videos = Db.Videos.getAllCompleted();
        assertNotEquals(videos.get(0).getPath(), videos.get(1).getPath());
        assertEquals("2 downloads", notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void cancelMovesToTheNextStreamAndCloseStopsAnUnboundService() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        // Port 0 lets the system choose a free port, which is read back through getLocalPort.
        ServerSocket slow = new ServerSocket(0);
        new Thread(() -> {
            try (Socket socket = slow.accept(); OutputStream out = socket.getOutputStream(); InputStream in = socket.getInputStream()) {
                // One read takes in the request before the server answers.
                in.read(new byte[4096]);
                // The header promises the full clip length, but only half the bytes follow. With a
                // 20,000-byte clip, 10,000 bytes arrive and then the socket stays open, stalling
                // this download until release or 20 seconds.
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: video/mp4\r\nContent-Length: " + clip.length + "\r\n\r\n").getBytes());
                out.write(clip, 0, clip.length / 2);
                out.flush();
                release.await(20, TimeUnit.SECONDS);
            } catch (Exception ignored) {
            }
        }).start();
        Video stalled = found("http://127.0.0.1:" + slow.getLocalPort() + "/slow.mp4");
        Video next = found(server.url("/clip.mp4"));
        // Waits until the notification carries an action, then checks that the first action is
        // labelled as the cancel button.
        MainActivityTest.waitFor(() -> notification().actions != null && notification().actions.length > 0);
        assertEquals(app.getString(R.string.button_cancel), notification().actions[0].title.toString());

        // Sends CANCEL_ACTION through onStartCommand directly. The stalled video must end with a
        // null path while the queued one completes.
        service.get().onStartCommand(new Intent(DownloadService.CANCEL_ACTION), 0, 2);
        MainActivityTest.waitFor(() -> Db.Videos.countDownloaded() == 1);
        assertTrue(Db.Videos.get(next.getId()).getPath() != null);
        assertEquals(null, Db.Videos.get(stalled.getId()).getPath());
        // Frees the server thread and its socket once the stalled download no longer needs them.
        release.countDown();
        slow.close();

        // CLOSE_ACTION alone must leave the service running; only after onUnbind must it have
        // stopped itself.
        service.get().onStartCommand(new Intent(DownloadService.CLOSE_ACTION), 0, 3);
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        service.get().onUnbind(new Intent());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void syncRemovesRowsWhoseFilesAreGoneAndTheListRefreshes() throws Exception {
        // One row points at a real file and the other at a path that was never created.
        File kept = folder.newFile("kept.mp4");
        Video keep = DownloadsTest.found("kept", server.url("/kept.mp4"), "mp4");
        keep.setPath(kept.getPath());
        Db.Videos.save(keep);
        Video lose = DownloadsTest.found("lost", server.url("/lost.mp4"), "mp4");
        lose.setPath(new File(folder.getRoot(), "lost.mp4").getPath());
        Db.Videos.save(lose);
        // Opens the downloads screen and runs pending main-thread work, so the tab label counts
        // both rows.
        controller.get().findViewById(R.id.web_downloads).performClick();
        MainActivityTest.idle();
        TextView downloaded = controller.get().findViewById(R.id.tabDownloaded);
        assertEquals("Downloaded (2)", downloaded.getText().toString());

        // The sync service must delete the row whose file is missing, and the open tab must update
        // its count to 1 without being reopened.
        Robolectric.buildService(DownloadsSyncService.class).create().startCommand(0, 1);
        MainActivityTest.waitFor(() -> Db.Videos.countDownloaded() == 1);
        MainActivityTest.waitFor(() -> downloaded.getText().toString().equals("Downloaded (1)"));
        assertEquals(keep.getId(), Db.Videos.getAllCompleted().get(0).getId());
    }

    @Test
    public void theSyncIsScheduledAtStart() {
        android.app.AlarmManager alarms = (android.app.AlarmManager) app.getSystemService(android.content.Context.ALARM_SERVICE);
        android.app.PendingIntent sync = shadowOf(alarms).getScheduledAlarms().get(0).operation;
        // 12 * 60 * 60 * 1000 = 43,200,000 ms, a repeat every 12 hours; the test takes the first
        // scheduled alarm to be the sync alarm.
        assertEquals(12 * 60 * 60 * 1000L, shadowOf(alarms).getScheduledAlarms().get(0).getIntervalMs());
        // The alarm's pending intent must target DownloadsSyncService and carry the REQUEST_UID
        // request code.
        assertEquals(DownloadsSyncService.class.getName(), shadowOf(sync).getSavedIntent().getComponent().getClassName());
        assertEquals(DownloadsSyncService.REQUEST_UID, shadowOf(sync).getRequestCode());
    }
}
