/*
 * Robolectric tests for screens in the downloader UI package. They cover the save form in its
 * plain and generated classes, and its SLAVE_MODE_ path, which sends an HTTP request to a local
 * socket. They also cover the thank-you prompt, history sharing, ServiceActivity binding and a
 * tutorial page fragment. Before each test, the download path preference points at a temporary
 * folder. Any bind to ProxyService is answered with a created service's binder, so activities bind
 * without a running service. The local idle advances the main looper by five seconds of fake time,
 * running posted and delayed work.
 */
package com.welnevel.videodownloader.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import acr.browser.lightning.MainActivity;
import acr.browser.lightning.avd.utils.Prefs;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.welnevel.videodownloader.ProxyService;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {
    @Rule public TemporaryFolder folder = new TemporaryFolder();
    private Application app;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the path is stored before any activity reads it.
        app.getSharedPreferences(Prefs.SHARED_PREFS, 0).edit()
                .putString(Prefs.SETTINGS_DOWNLOAD_PATH, folder.getRoot().getPath()).commit();
        // A created service's binder is registered as the answer to binding ProxyService, so
        // bindService hands it back directly.
        IBinder proxy = Robolectric.buildService(ProxyService.class).create().get().onBind(new Intent());
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ProxyService.class), proxy);
        // Drops activities started during setup, such as the prompt ProxyService starts on create.
        // Later getNextStartedActivity calls then see only the test's own.
        shadowOf(app).clearNextStartedActivities();
    }

    /** Also lets ButterKnife take clicks again: it ignores a click until the one before has been handled. */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
    }

    /**
     * Opens the form with ACTION_VIEW on the URL and the video/mp4 type. From the path segment
     * clip and that type, the form suggests clip.mp4.
     */
    private <T extends SaveActivity> T form(Class<T> type) {
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("http://127.0.0.1/media/clip"), "video/mp4");
        T activity = Robolectric.buildActivity(type, view).setup().get();
        idle();
        return activity;
    }

    @Test
    public void saveFormGuessesTheNameWarnsOfLowDiskAndOffersPreviewOnlyWithItsApp() {
        SaveActivity low = form(SaveActivity.class);
        assertEquals("clip.mp4", ((EditText) low.findViewById(com.myboyfriendisageek.videocatcher.demo.R.id.filename)).getText().toString());
        // The parent of txtWarning holds the low-disk warning, which is visible while no StatFs
        // stats are registered.
        assertEquals(View.VISIBLE, ((View) low.findViewById(videodownloader.R.id.txtWarning).getParent()).getVisibility());
        // Preview stays hidden until the viewer package below is installed.
        assertEquals(View.GONE, low.btnPreview.getVisibility());
        assertTrue(low.btnSave.isEnabled());

        // Registers 1<<20 total, free and available blocks for external storage, enough to hide
        // the warning on the next form.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 20, 1 << 20);
        PackageInfo viewer = new PackageInfo();
        viewer.packageName = "com.myboyfriendisageek.stickit";
        shadowOf(app.getPackageManager()).installPackage(viewer);
        SaveActivity plenty = form(SaveActivity.class);
        assertEquals(View.GONE, ((View) plenty.findViewById(videodownloader.R.id.txtWarning).getParent()).getVisibility());
        assertEquals(View.VISIBLE, plenty.btnPreview.getVisibility());
        plenty.btnCancel.performClick();
        idle();
        assertTrue(plenty.isFinishing());
    }

    @Test
    public void saveNeedsANameAndWithTheLicenceRefusedSavesNothing() {
        SaveActivity form = form(SaveActivity.class);
        // An empty name leaves the form open; the idle lets the next click through.
        form.txtFilename.setText("");
        form.btnSave.performClick();
        assertFalse(form.isFinishing());
        idle();
        form.txtFilename.setText("mine.mp4");
        form.btnSave.performClick();
        idle();
        assertTrue(form.isFinishing());
        // With the licence refused by the bound proxy, saving finishes the form, but nothing lands
        // in the folder and no activity starts.
        assertEquals(0, folder.getRoot().list().length);
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void generatedSaveFormStartsTheSameForm() {
        SaveActivity_ form = form(SaveActivity_.class);
        assertEquals("clip.mp4", form.txtFilename.getText().toString());
        assertTrue(form.btnSave.isEnabled());
        form.btnCancel.performClick();
        idle();
        assertTrue(form.isFinishing());
    }

    @Test
    public void slaveModeSendsTheRequestWithItsHeadersAndCloses() throws Exception {
        List<String> request = new ArrayList<>();
        // Port 0 picks a free port. The thread collects request lines up to the blank line, then
        // answers with an empty 200.
        ServerSocket server = new ServerSocket(0);
        Thread serving = new Thread(() -> {
            try (Socket socket = server.accept(); OutputStream out = socket.getOutputStream()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                // Any exception ends serving quietly and leaves whatever lines were collected.
                for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) request.add(line);
                out.write("HTTP/1.0 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes());
            } catch (Exception ignored) {
            }
        });
        serving.start();
        // SLAVE_MODE_ makes the form send the request itself with the given cookie and user agent,
        // then close.
        Intent slave = new Intent(Intent.ACTION_VIEW, Uri.parse("http://127.0.0.1:" + server.getLocalPort() + "/video.mp4"))
                .putExtra("SLAVE_MODE_", true).putExtra("COOKIES", "session=1").putExtra("USER_AGENT", "TestAgent");
        SaveActivity activity = Robolectric.buildActivity(SaveActivity.class, slave).setup().get();
        // Waits up to ten seconds for the request. Closing the socket afterwards ends accept() if
        // nothing connected.
        serving.join(10000);
        server.close();
        // Polls up to 200 times at 50 ms, about ten seconds, idling the looper each time so posted
        // work such as the toast runs.
        for (int i = 0; i < 200 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertEquals("GET /video.mp4 HTTP/1.1", request.get(0));
        assertTrue(request.contains("Cookie: session=1"));
        assertTrue(request.contains("User-Agent: TestAgent"));
        assertTrue(request.contains("Cache-Control: no-cache"));
        assertEquals(app.getString(videodownloader.R.string.toast_download_started), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void gotYaShowsAtMostThreeTimesAndOpensTheStore() {
        // The first three calls report the screen shown and the fourth reports false. Only the
        // first started activity is then checked.
        for (int i = 0; i < 3; i++) assertTrue(GotYaActivity.showIfNeeded(app));
        assertFalse(GotYaActivity.showIfNeeded(app));
        Intent shown = shadowOf(app).getNextStartedActivity();
        assertEquals(GotYaActivity.class.getName(), shown.getComponent().getClassName());
        GotYaActivity gotYa = Robolectric.buildActivity(GotYaActivity.class, shown).setup().get();
        assertEquals("Thanks for using Video Downloader!", ((TextView) gotYa.findViewById(videodownloader.R.id.title)).getText().toString());
        // The button must open the store screen and finish the prompt.
        gotYa.findViewById(videodownloader.R.id.button).performClick();
        assertEquals(AppStoreActivity_.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(gotYa.isFinishing());
    }

    @Test
    public void historySharesItsTextAndCloses() {
        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        // shareText must start ACTION_SEND with type text/plain, no data and the text as
        // EXTRA_TEXT, then set RESULT_OK and finish.
        history.shareText("http://example.org/seen");
        Intent sent = shadowOf(history).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("http://example.org/seen", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(sent.getData());
        assertEquals("text/plain", sent.getType());
        assertEquals(Activity.RESULT_OK, shadowOf(history).getResultCode());
        assertTrue(history.isFinishing());
    }

    /**
     * Records the binder so the test can see binding worked. The overridden hooks are
     * package-private, so Host must be in this package.
     */
    public static class Host extends ServiceActivity {
        IBinder bound;

        @Override void onServiceBound(IBinder svc) {
            bound = svc;
        }

        @Override void onServiceUnbound(ComponentName name) {
            bound = null;
        }
    }

    @Test
    public void serviceActivityBindsAndTellsItsListeners() {
        List<String> heard = new ArrayList<>();
        ServiceActivity.ServiceListener listener = new ServiceActivity.ServiceListener() {
            @Override public void onAttach(ServiceActivity activity) { heard.add("attach"); }
            @Override public void onDetach(ServiceActivity activity) { heard.add("detach"); }
        };
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        host.addListener(listener);
        host.bindToService(new Intent(host, ProxyService.class));
        idle();
        assertNotNull(host.bound);
        // The listener is added a second time after binding. The final list holds two attaches and
        // then two detaches, one of each for each add.
        host.addListener(listener);
        host.unbindFromService();
        assertEquals("[attach, attach, detach, detach]", heard.toString());
    }

    @Test
    public void tutorialPageShowsItsTipAndImageAlsoWhenRecreated() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        TutorialPageFragment page = new TutorialPageFragment();
        // The tip text and image are set before the fragment is attached.
        page.setPage("Tap a video to save it", videodownloader.R.drawable.gotya);
        main.get().getSupportFragmentManager().beginTransaction().replace(acr.browser.lightning.R.id.content_frame, page).commitNow();
        assertEquals("Tap a video to save it", page.mTitleTextView.getText().toString());
        assertNotNull(((ImageView) page.mImageImageView).getDrawable());
        // recreate() rebuilds the activity. The fragment is looked up again in the new manager,
        // and the same text and image there show the page survived.
        main.recreate();
        page = (TutorialPageFragment) main.get().getSupportFragmentManager().findFragmentById(acr.browser.lightning.R.id.content_frame);
        assertEquals("Tap a video to save it", page.mTitleTextView.getText().toString());
        assertNotNull(((ImageView) page.mImageImageView).getDrawable());
    }
}
