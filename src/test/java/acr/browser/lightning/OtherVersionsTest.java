/*
 * Robolectric tests for the app's other entry points: the download-notification and
 * download-complete broadcasts, the proxy service created without its proxy, and the store-picker
 * grid. The tests share the Application fetched before each test and the heard list. Both the Otto
 * subscriber method and the proxy callback append to heard, so one toString comparison checks
 * which events arrived and in what order. Each broadcast is sent on the application and followed
 * by MainActivityTest.idle. Results are then read from Robolectric shadows, such as the next
 * started activity or the shadow DownloadManager's completed count.
 */
package acr.browser.lightning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import acr.browser.lightning.avd.models.events.NotificationHandledEvent;
import acr.browser.lightning.avd.providers.BusProvider;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.GridView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.squareup.otto.Subscribe;
import com.welnevel.videodownloader.Download;
import com.welnevel.videodownloader.ProxyCallback;
import com.welnevel.videodownloader.ProxyService;
import com.welnevel.videodownloader.ProxyServiceInterface;
import com.welnevel.videodownloader.providers.downloads.DownloadStore;
import com.welnevel.videodownloader.ui.AppStoreActivity;
import com.welnevel.videodownloader.ui.AppStoreActivity_;
import com.welnevel.videodownloader.ui.DialogActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class OtherVersionsTest {
    /**
     * Action of the download-complete broadcast; complete() sends it with or without a download
     * id.
     */
    private static final String COMPLETE = "com.myboyfriendisageek.videocatcher.demo.intent.action.DOWNLOAD_COMPLETE";
    /**
     * JUnit makes a new test object for each test method, so this list starts empty every time.
     */
    private final List<String> heard = new ArrayList<>();
    private Application app;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Receives events only while this object is registered on the Otto bus.
     * notificationClicksOpenTheDownloadsScreen registers it just around its one broadcast.
     */
    @Subscribe
    public void onHandled(NotificationHandledEvent event) {
        heard.add("handled");
    }

    /**
     * Reads the completed count kept by Robolectric's shadow of the system DownloadManager, which
     * shows whether a store entry was handed on to the system.
     */
    private int systemDownloads() {
        return shadowOf((android.app.DownloadManager) app.getSystemService(android.content.Context.DOWNLOAD_SERVICE)).getCompletedDownloadsCount();
    }

    /**
     * Passing null leaves EXTRA_DOWNLOAD_ID out entirely, so the receiver is tested with no id at
     * all as well as with an unknown id.
     */
    private void complete(Long id) {
        Intent intent = new Intent(COMPLETE);
        if (id != null) intent.putExtra(android.app.DownloadManager.EXTRA_DOWNLOAD_ID, id);
        app.sendBroadcast(intent);
        MainActivityTest.idle();
    }

    @Test
    public void notificationClicksOpenTheDownloadsScreen() {
        BusProvider.getBus().register(this);
        app.sendBroadcast(new Intent("com.myboyfriendisageek.videocatcher.demo.intent.action.DOWNLOAD_NOTIFICATION_CLICKED"));
        MainActivityTest.idle();
        BusProvider.getBus().unregister(this);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        // The default false passed to getBooleanExtra makes a missing extra fail this check too.
        assertTrue(open.getBooleanExtra("open_drawer", false));
        // Exactly one event: a double post would read [handled, handled], and none would read [].
        assertEquals("[handled]", heard.toString());
    }

    @Test
    public void completedDownloadsInTheStoreAreRecordedWithTheSystem() {
        DownloadStore store = new DownloadStore(app.getContentResolver(), app.getPackageName());
        // Stores a finished video entry and returns its row id, which the broadcast then carries.
        long clip = store.addCompletedDownload("clip.mp4", "a clip", true, "video/mp4", "/sdcard/clip.mp4", 100, true);
        complete(clip);
        assertEquals(1, systemDownloads());
        // An id 100 past the real one and an intent with no id must both be ignored. The count
        // stays at 1 and no activity is started.
        complete(clip + 100);
        complete(null);
        assertEquals(1, systemDownloads());
        assertNull(shadowOf(app).getNextStartedActivity());

        long apk = store.addCompletedDownload("install-app.apk", "an app", true, "application/vnd.android.package-archive", "/sdcard/app.apk", 100, true);
        complete(apk);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("file:///sdcard/app.apk", install.getDataString());
    }

    @Test
    public void proxyServiceWithoutItsProxyShowsTheUpdatePromptAndStops() throws Exception {
        // create() alone is enough. During onCreate, with no proxy, the service starts the update
        // prompt and stops itself.
        ServiceController<ProxyService> service = Robolectric.buildService(ProxyService.class).create();
        Intent prompt = shadowOf(app).getNextStartedActivity();
        assertEquals(DialogActivity.class.getName(), prompt.getComponent().getClassName());
        assertTrue(shadowOf(service.get()).isStoppedBySelf());

        // A binder is still returned after the stop. Registering a listener reports a rejected
        // licence at once and nothing else, so heard is exactly [rejected].
        ProxyServiceInterface.ProxyBinder binder = (ProxyServiceInterface.ProxyBinder) service.get().onBind(new Intent());
        binder.registerListener(new ProxyCallback() {
            @Override public void onProxyReady() { heard.add("ready"); }
            @Override public void onLicenseRejected() { heard.add("rejected"); }
            @Override public void onDownloadAdded(Download download) { heard.add("added"); }
        });
        assertEquals("[rejected]", heard.toString());
        // After destroy, the ready broadcast is sent synchronously. The private proxyReady field,
        // read by reflection, stays false, which shows the destroyed service no longer reacts.
        service.destroy();
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent(ProxyService.readyAction));
        Field proxyReady = ProxyService.class.getDeclaredField("proxyReady");
        proxyReady.setAccessible(true);
        assertFalse(proxyReady.getBoolean(service.get()));

        // The prompt intent captured earlier is replayed into DialogActivity; setup() brings it to
        // resumed so its alert dialog is built and shown.
        DialogActivity dialogActivity = Robolectric.buildActivity(DialogActivity.class, prompt).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.app_name), shadowOf(dialog).getTitle().toString());
        assertEquals(app.getString(R.string.please_update), shadowOf(dialog).getMessage().toString());
        // The icon is passed as the extra_icon intent extra, read with 0 as the value for a
        // missing extra.
        assertEquals(R.drawable.icon_warning, prompt.getIntExtra("extra_icon", 0));
        assertEquals(app.getString(R.string.tryAgain), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // The negative button is labelled try again. The positive one starts the store screen and
        // finishes the dialog activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        MainActivityTest.idle();
        Intent update = shadowOf(dialogActivity).getNextStartedActivity();
        assertEquals(AppStoreActivity_.class.getName(), update.getComponent().getClassName());
        assertTrue(dialogActivity.isFinishing());
    }

    @Test
    public void theStoreGridListsStoreAppsAndOpensTheChosenOne() {
        // A fake store activity registered for this package's market details URI; the grid lists
        // whatever resolves that intent.
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        store.activityInfo.packageName = "org.example.store";
        store.activityInfo.name = "org.example.store.Details";
        store.nonLocalizedLabel = "Example store";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=acr.browser.lightning")), store);
        AppStoreActivity_ grid = Robolectric.buildActivity(AppStoreActivity_.class,
                AppStoreActivity.createIntent(app, "acr.browser.lightning")).setup().get();
        assertEquals("acr.browser.lightning", ((TextView) grid.findViewById(R.id.title)).getText().toString());
        GridView stores = grid.findViewById(R.id.gridview);
        assertEquals("Example store", stores.getAdapter().getItem(0).toString());
        // Clicking position 0 starts the chosen store's own activity with the same market URI as
        // its data.
        stores.performItemClick(null, 0, 0);
        Intent opened = shadowOf(grid).getNextStartedActivity();
        assertEquals("org.example.store.Details", opened.getComponent().getClassName());
        assertEquals("market://details?id=acr.browser.lightning", opened.getDataString());
    }
}
