/*
 * Robolectric tests that drive the downloads screen of MainActivity from end to end. Each test
 * seeds the video database through Db.Videos, opens the screen and clicks rows, then checks the
 * tab counts, the files written under a temporary folder and the paths stored back in the
 * database. Before each test, a LocalServer is filled with a plain clip, a playlist and its two
 * segments, and the download-path setting is pointed at the temporary folder so downloads land
 * there. A save click only records a service start on the application shadow, so
 * runDownloadService builds and starts DownloadManager from that recorded intent. Teardown waits
 * until no download is current before it destroys the activity.
 */
package acr.browser.lightning;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import acr.browser.lightning.avd.download_feature.DownloadManager;
import acr.browser.lightning.avd.models.Video;
import acr.browser.lightning.avd.ui.adapters.DownloadsAdapter;
import acr.browser.lightning.avd.utils.Db;
import acr.browser.lightning.avd.utils.Prefs;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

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
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    /**
     * Body served for /clip.mp4 and written into every file made by downloaded, so a byte-for-byte
     * comparison shows that a download or copy arrived whole.
     */
    private static final byte[] CLIP = "a small video file".getBytes(StandardCharsets.US_ASCII);
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private LocalServer server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Application app;
    /**
     * Thread started by slowLink; a test can join it to know that the slow server has written its
     * last bytes and closed.
     */
    private Thread serving;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The playlist names two relative segment paths, and the chunked test expects their bodies
        // appended in playlist order: "first " plus "second" gives "first second".
        server = new LocalServer().put("/clip.mp4", "video/mp4", CLIP)
                .put("/live.m3u8", "application/x-mpegurl", "#EXTM3U\n#EXTINF:1,\nparts/a.ts\n#EXTINF:1,\nparts/b.ts\n".getBytes())
                .put("/parts/a.ts", "video/mp2t", "first ".getBytes())
                .put("/parts/b.ts", "video/mp2t", "second".getBytes());
        // commit writes synchronously, so the setting is stored before the activity is built
        // below.
        app.getSharedPreferences(Prefs.SHARED_PREFS, 0).edit()
                .putString(Prefs.SETTINGS_DOWNLOAD_PATH, folder.getRoot().getPath()).commit();
        Robolectric.setupContentProvider(com.squareup.picasso.PicassoProvider.class);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** EventBus stops delivering to the main thread for good if a test ends before its last delivery. */
    @After
    public void stop() throws InterruptedException {
        // waitFor asserts, so teardown itself fails if a download is still current after its
        // 15-second limit.
        MainActivityTest.waitFor(() -> DownloadManager.getNameOfCurrentDownload(activity) == null);
        MainActivityTest.idle();
        controller.pause().stop().destroy();
        server.close();
    }

    /**
     * Builds a video with no file path, which makes it count under the Found tab; the boolean from
     * type.startsWith("m3u") is true for the "m3u8" type that the playlist test uses.
     */
    static Video found(String title, String url, String type) {
        Video video = new Video(0, title, null, url, 10L, false, 0, false, type, "127.0.0.1", url, null,
                type.startsWith("m3u"), false, false);
        Db.Videos.save(video);
        return video;
    }

    /**
     * Writes CLIP to "<title>.mp4" in the temporary folder and saves the video again with that
     * path, which moves it to the Downloaded tab; the tab counts in the first test show one
     * download per call.
     */
    private Video downloaded(String title) throws Exception {
        File file = folder.newFile(title + ".mp4");
        Files.write(file.toPath(), CLIP);
        Video video = found(title, server.url("/" + title + ".mp4"), "mp4");
        video.setPath(file.getPath());
        Db.Videos.save(video);
        return video;
    }

    private void openDownloads() {
        activity.findViewById(R.id.web_downloads).performClick();
        MainActivityTest.idle();
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.downloads_recycler_view);
    }

    /**
     * Measures and lays out the list at a fixed 480 by 800 first, because
     * findViewHolderForAdapterPosition gives null for rows that are not bound yet and the lookup
     * would then throw.
     */
    private View row(int position) {
        RecyclerView list = list();
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Saves the first row of the Found tab, the host running the service that the row asks for. */
    private void saveFirstRow() {
        openDownloads();
        row(0).findViewById(R.id.video_save).performClick();
        runDownloadService();
    }

    /** Does the host's part: runs the service that the row asked for. */
    private ServiceController<DownloadManager> runDownloadService() {
        // getNextStartedService consumes the recorded intent, so each save click can be run only
        // once and a second call sees the next start or null.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(DownloadManager.class.getName(), intent.getComponent().getClassName());
        // Flags 0 and start id 1 hand the intent to onStartCommand as the system would for a first
        // start.
        return Robolectric.buildService(DownloadManager.class, intent).create().startCommand(0, 1);
    }

    /** A link whose server sends "first part" at once and the rest 1.5 seconds later. */
    private String slowLink() throws Exception {
        // Port 0 lets the system choose a free port. The thread accepts a single connection, so
        // only one request to this link is answered.
        ServerSocket slow = new ServerSocket(0);
        serving = new Thread(() -> {
            // Closing the socket ends the HTTP/1.0 body, since no length is sent. Exceptions are
            // dropped so that a client hanging up early does not fail the thread.
            try (slow; java.net.Socket socket = slow.accept()) {
                socket.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Type: video/mp4\r\n\r\nfirst part".getBytes());
                socket.getOutputStream().flush();
                // The 1.5-second gap keeps the download in progress long enough for a test to see
                // a partial file and act on the row.
                Thread.sleep(1500);
                socket.getOutputStream().write(" and the rest".getBytes());
            } catch (Exception ignored) {
            }
        });
        serving.start();
        return "http://127.0.0.1:" + slow.getLocalPort() + "/slow.mp4";
    }

    @Test
    public void tabsListFoundAndDownloadedVideosWithCounts() throws Exception {
        found("one", server.url("/one.mp4"), "mp4");
        found("two", server.url("/two.mp4"), "mp4");
        downloaded("three");
        openDownloads();
        assertEquals("Found (2)", text(R.id.tabFound));
        assertEquals("Downloaded (1)", text(R.id.tabDownloaded));
        assertEquals(2, list().getAdapter().getItemCount());
        // "two" was saved after "one" and is expected first, so the Found tab lists the latest
        // found video at the top.
        assertEquals("two", ((TextView) row(0).findViewById(R.id.video_title)).getText().toString());
        // The empty view stays hidden while the current tab has rows.
        assertEquals(View.GONE, activity.findViewById(R.id.downloads_empty).getVisibility());
        activity.findViewById(R.id.tabDownloaded).performClick();
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.video_share).getVisibility());
        assertEquals(View.GONE, row(0).findViewById(R.id.video_save).getVisibility());
    }

    @Test
    public void saveDownloadsTheVideoAndMovesItToDownloaded() throws Exception {
        Video video = found("clip", server.url("/clip.mp4"), "mp4");
        openDownloads();
        row(0).findViewById(R.id.video_save).performClick();
        // peekNextStartedService leaves the intent in place so that runDownloadService can still
        // consume it.
        Intent intent = shadowOf(app).peekNextStartedService();
        assertEquals(video.getId(), intent.getLongExtra("id", 0));
        assertEquals("clip", intent.getStringExtra("name"));
        runDownloadService();
        File file = new File(folder.getRoot(), "clip.mp4");
        // waitFor idles the main looper between checks, which lets results from the download
        // thread reach the tab titles.
        MainActivityTest.waitFor(() -> text(R.id.tabDownloaded).equals("Downloaded (1)"));
        assertArrayEquals(CLIP, Files.readAllBytes(file.toPath()));
        assertEquals(file.getAbsolutePath(), Db.Videos.get(video.getId()).getPath());
        assertEquals("Found (0)", text(R.id.tabFound));
        assertEquals("Downloaded (1)", text(R.id.tabDownloaded));
        // The empty view shows because the Found tab, still selected, now has no rows.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.downloads_empty).getVisibility());
    }

    @Test
    public void chunkedVideosAppendTheirPlaylistSegments() throws Exception {
        found("live", server.url("/live.m3u8"), "m3u8");
        saveFirstRow();
        MainActivityTest.waitFor(() -> text(R.id.tabDownloaded).equals("Downloaded (1)"));
        // The file takes its name from the title and the "m3u8" type, yet it holds the
        // concatenated segment bodies rather than the playlist.
        assertEquals("first second", new String(Files.readAllBytes(new File(folder.getRoot(), "live.m3u8").toPath())));
    }

    @Test
    public void pauseStopsTheDownloadWhileItsRowShowsProgress() throws Exception {
        Video video = found("slow", slowLink(), "mp4");
        saveFirstRow();
        File file = new File(folder.getRoot(), "slow.mp4");
        // Waiting for the first bytes proves that the download is under way before pausing.
        // notifyDataSetChanged rebinds the rows so that the row picks up its progress state.
        MainActivityTest.waitFor(() -> file.length() > 0);
        list().getAdapter().notifyDataSetChanged();
        ProgressBar progress = row(0).findViewById(R.id.downloadProgressBar);
        assertEquals(View.VISIBLE, progress.getVisibility());
        row(0).findViewById(R.id.video_pause).performClick();
        // Pausing clears the current download at once, with no looper idling needed.
        assertNull(DownloadManager.getNameOfCurrentDownload(activity));
        // Joining waits until the slow server has sent " and the rest" and closed. The short sleep
        // gives the download thread time to write anything it still got, so the file still reading
        // "first part" shows that reading stopped.
        serving.join();
        Thread.sleep(200);
        assertEquals("first part", new String(Files.readAllBytes(file.toPath())));
        // A paused download is not recorded as downloaded, so the video keeps a null path.
        assertNull(Db.Videos.get(video.getId()).getPath());
    }

    @Test
    public void saveOnAnotherRowStopsTheRunningDownloadAndStartsOnceAfterIt() throws Exception {
        Video first = found("slow", slowLink(), "mp4");
        found("clip", server.url("/clip.mp4"), "mp4");
        openDownloads();
        // Row 1 is "slow", because "clip" was found later and is listed first.
        row(1).findViewById(R.id.video_save).performClick();
        ServiceController<DownloadManager> running = runDownloadService();
        // The activity manager shadow is made to report DownloadManager as running, so the next
        // save click sees a download service already at work.
        ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
        info.service = new ComponentName(app, DownloadManager.class);
        ShadowActivityManager host = shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE));
        host.setServices(Collections.singletonList(info));
        MainActivityTest.waitFor(() -> new File(folder.getRoot(), "slow.mp4").length() > 0);
        // Saving "clip" while "slow" runs makes the running service stop itself. Once the service
        // is gone, exactly one new start is queued, and its intent is taken by runDownloadService
        // below.
        row(0).findViewById(R.id.video_save).performClick();
        assertTrue(shadowOf(running.get()).isStoppedBySelf());
        host.setServices(Collections.emptyList());
        running.destroy();
        ServiceController<DownloadManager> retried = runDownloadService();
        MainActivityTest.waitFor(() -> shadowOf(retried.get()).isStoppedBySelf());
        retried.destroy();
        // No further start was queued after the retry stopped itself, so "clip" was started only
        // once.
        assertNull(shadowOf(app).getNextStartedService());
        assertArrayEquals(CLIP, Files.readAllBytes(new File(folder.getRoot(), "clip.mp4").toPath()));
        // The interrupted "slow" download never got a path.
        assertNull(Db.Videos.get(first.getId()).getPath());
    }

    @Test
    public void aMissingLinkAndAClosedPortGiveTheirDialogs() throws Exception {
        // LocalServer answers 404 for a path it was never given, and the service shows
        // link_not_found for that.
        found("gone", server.url("/gone.mp4"), "mp4");
        saveFirstRow();
        MainActivityTest.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.link_not_found), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // Clearing the recorded dialogs makes the wait below see only the dialog from the second
        // case.
        ShadowAlertDialog.reset();
        // Opening and then closing a socket yields a port that nothing listens on, so connecting
        // to it is refused and the service shows failed_to_download.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        Video unreachable = found("unreachable", "http://127.0.0.1:" + closed.getLocalPort() + "/v.mp4", "mp4");
        // Builds the start intent by hand with id, link, name and type extras, instead of going
        // through a row click.
        Intent intent = BrowserApp.getDownloadService().putExtra("id", unreachable.getId())
                .putExtra("link", unreachable.getUrl()).putExtra("name", "unreachable").putExtra("type", "mp4");
        Robolectric.buildService(DownloadManager.class, intent).create().startCommand(0, 1);
        MainActivityTest.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.failed_to_download), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void openAndShareSendTheFile() throws Exception {
        Video video = downloaded("mine");
        openDownloads();
        activity.findViewById(R.id.tabDownloaded).performClick();
        row(0).performClick();
        Intent open = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("file://" + video.getPath(), open.getDataString());
        assertEquals("video/*", open.getType());
        row(0).findViewById(R.id.video_share).performClick();
        // The share button starts an activity that carries the send intent under EXTRA_INTENT, the
        // way a chooser wraps it.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("file://" + video.getPath(), share.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    @Test
    public void discardRemovesAFoundVideoAndDeleteAsksFirst() throws Exception {
        found("maybe", server.url("/maybe.mp4"), "mp4");
        Video video = downloaded("kept");
        // A thumbnail is placed under DownloadManager.prepareTargetDirectory with the name the
        // video gives, so the test can check that delete removes it along with the video.
        File thumb = new File(DownloadManager.prepareTargetDirectory(), video.getThumbFileName());
        Files.write(thumb.toPath(), CLIP);
        openDownloads();
        // Discard on a Found row takes effect without a dialog, unlike delete on a Downloaded row
        // below.
        row(0).findViewById(R.id.video_discard).performClick();
        MainActivityTest.idle();
        assertEquals(0, Db.Videos.countFound());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.downloads_empty).getVisibility());

        activity.findViewById(R.id.tabDownloaded).performClick();
        row(0).findViewById(R.id.video_delete).performClick();
        // The file survives until the confirmation dialog's positive button is pressed.
        assertTrue(new File(video.getPath()).exists());
        Dialog ask = ShadowDialog.getLatestDialog();
        ((androidx.appcompat.app.AlertDialog) ask).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainActivityTest.idle();
        assertFalse(new File(video.getPath()).exists());
        assertFalse(thumb.exists());
        assertEquals(0, Db.Videos.countDownloaded());
        assertEquals(0, list().getAdapter().getItemCount());
    }

    @Test
    public void downloadsAdapterListsFilesUnsavedFirstThenSavesAndDiscardsThem() throws Exception {
        found("only found", server.url("/f.mp4"), "mp4");
        File keptFile = folder.newFile("kept.mp4");
        Files.write(keptFile.toPath(), CLIP);
        // kept has a file but a null size, which the row shows as "? MB".
        Video kept = new Video(0, "kept", keptFile.getPath(), server.url("/kept.mp4"), null, false, 0, false, "mp4",
                "127.0.0.1", null, null, false, false, false);
        Db.Videos.save(kept);
        Video dropped = downloaded("dropped");
        Video saved = downloaded("saved");
        saved.setSaved(true);
        Db.Videos.save(saved);
        shadowOf(app).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        DownloadsAdapter adapter = new DownloadsAdapter(activity);
        openDownloads();
        list().setLayoutManager(adapter.getLayoutManager());
        list().setAdapter(adapter);
        // The found-only video has no file and is left out. The five items are the unsaved header,
        // kept, dropped, the saved header and saved.
        assertEquals(5, adapter.getItemCount());
        assertEquals(activity.getString(R.string.videos_title_temp), ((TextView) row(0).findViewById(R.id.videos_header_title)).getText().toString());
        assertEquals("kept", ((TextView) row(1).findViewById(R.id.video_title)).getText().toString());
        assertEquals("? MB", ((TextView) row(1).findViewById(R.id.video_size)).getText().toString());

        // Discard in this adapter asks first, and confirming it deletes both the file and the
        // database record.
        row(2).findViewById(R.id.video_discard).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainActivityTest.idle();
        assertFalse(new File(dropped.getPath()).exists());
        assertNull(Db.Videos.get(dropped.getId()));
        assertEquals(4, adapter.getItemCount());

        // Saving copies the file into the download folder under the bare title "kept", with no
        // extension, and stores the copy's path. That leaves three items: the saved header with
        // count 2, kept and saved.
        row(1).findViewById(R.id.video_save).performClick();
        File copy = new File(folder.getRoot(), "kept");
        assertArrayEquals(CLIP, Files.readAllBytes(copy.toPath()));
        assertEquals(copy.getPath(), Db.Videos.get(kept.getId()).getPath());
        assertEquals(3, adapter.getItemCount());
        assertEquals(activity.getString(R.string.videos_title_saved), ((TextView) row(0).findViewById(R.id.videos_header_title)).getText().toString());
        assertEquals("2", ((TextView) row(0).findViewById(R.id.videos_header_count)).getText().toString());

        Db.Videos.delete(kept.getId());
        Db.Videos.delete(saved.getId());
        // With both records deleted, refreshItems leaves nothing, not even a header.
        adapter.refreshItems();
        assertEquals(0, adapter.getItemCount());
    }
}
