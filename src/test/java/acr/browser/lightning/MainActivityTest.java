/*
 * Robolectric tests of the browser screen of MainActivity: the URL bar, the popup menu and its
 * rows, back handling, switching between fragments, the download badge, the address restored at
 * the next start, and the file log. Each test gets a fresh activity, set up and then idled on the
 * main looper, and teardown destroys it. The static helpers idle and waitFor are shared with
 * DownloadsTest. Fragments are identified by the tag of whatever fills content_frame.
 */
package acr.browser.lightning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import acr.browser.lightning.avd.models.Video;
import acr.browser.lightning.avd.models.events.EvVideoStartedDownloading;
import acr.browser.lightning.avd.models.events.SettingsClicked;
import acr.browser.lightning.avd.models.events.VideoDownloadedEvent;
import acr.browser.lightning.avd.models.FileLoggingTree;
import acr.browser.lightning.avd.network.URLs;
import acr.browser.lightning.avd.providers.BusProvider;
import acr.browser.lightning.avd.ui.fragments.DownloadsFragment;
import acr.browser.lightning.avd.ui.fragments.SettingsFragment;
import acr.browser.lightning.avd.ui.fragments.WebPageFragment;
import acr.browser.lightning.avd.utils.Prefs;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixmevan.videodownloader.ui.ads.MoPubAdView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import timber.log.Timber;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Home page expected when no home-page setting is stored.
     */
    private static final String HOME = "http://www.google.com";
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    private void start(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // Idling runs work that setup posted, so the first page load has happened before any test
        // checks it.
        idle();
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for at most 15 seconds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 300 rounds of 50 ms give the 15-second limit. The condition is checked once more after
        // the loop, so a timeout fails the assertion.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private EditText urlBar() {
        return activity.findViewById(R.id.web_url_edit);
    }

    private WebView webView() {
        return activity.findViewById(R.id.main_webview);
    }

    private void go(String address) {
        urlBar().setText(address);
        // Sends the keyboard GO action, the same path a user's enter key takes.
        urlBar().onEditorAction(EditorInfo.IME_ACTION_GO);
    }

    private String screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame).getTag();
    }

    private View menu() {
        activity.findViewById(R.id.web_options).performClick();
        // The menu is a popup window, found as the application's latest popup.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView();
    }

    private void menuRow(int position) {
        ListView rows = menu().findViewById(R.id.menu_web_options);
        // Row positions as the tests use them: 0 stays on the page, 1 clears the cache, 2 shares,
        // 3 opens downloads, 4 opens settings and 5 opens the tutorial.
        shadowOf(rows).performItemClick(position);
        idle();
    }

    @Test
    public void startShowsThePageScreenWithTheHomePageAndABannerThatGetsNoAdTakesNoRoom() throws Exception {
        assertEquals(WebPageFragment.TAG, screen());
        assertEquals(HOME, urlBar().getText().toString());
        assertEquals(HOME, shadowOf(webView()).getLastLoadedUrl());
        MoPubAdView banner = activity.findViewById(R.id.adview);
        // With no ad filled, the banner takes zero height.
        assertEquals(0, banner.getLayoutParams().height);
        String log = new String(Files.readAllBytes(new File(activity.getFilesDir(), FileLoggingTree.LOG_FILE).toPath()));
        // Splitting with limit -1 keeps trailing empty pieces, so pieces minus one counts the
        // matches; a single match gives 2 pieces and 1.
        assertEquals(1, log.split("onBannerFailed: NO_FILL", -1).length - 1);
    }

    @Test
    public void goLoadsTheTypedAddressAndABadOneGivesTheToast() {
        go("example.org/page");
        assertEquals("http://example.org/page", shadowOf(webView()).getLastLoadedUrl());
        go("not an address");
        assertEquals(activity.getString(R.string.main_error_url_invalid), ShadowToast.getTextOfLatestToast());
        // An invalid address leaves the last loaded page unchanged.
        assertEquals("http://example.org/page", shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void clearEmptiesTheUrlBar() {
        activity.findViewById(R.id.web_url_clear).performClick();
        assertEquals("", urlBar().getText().toString());
    }

    @Test
    public void menuButtonsReloadGoHomeAndRateTheApp() {
        go("example.org");
        menu().findViewById(R.id.menu_web_refresh).performClick();
        assertEquals(1, shadowOf(webView()).getReloadInvocations());
        menu().findViewById(R.id.menu_web_home).performClick();
        assertEquals(HOME, shadowOf(webView()).getLastLoadedUrl());
        menu().findViewById(R.id.menu_web_star).performClick();
        assertEquals("market://details?id=acr.browser.lightning",
                shadowOf(activity).getNextStartedActivity().getDataString());
        // Forward is disabled because the page has no forward history.
        assertFalse(menu().findViewById(R.id.menu_web_fwd).isEnabled());
    }

    @Test
    public void menuRowsClearCacheShareAndShowTutorial() {
        menuRow(0);
        assertEquals(WebPageFragment.TAG, screen());
        menuRow(1);
        assertTrue(shadowOf(webView()).wasClearCacheCalled());
        assertEquals(activity.getString(R.string.menu_web_cache_cleared), ShadowToast.getTextOfLatestToast());
        menuRow(2);
        assertEquals(Intent.ACTION_SEND, shadowOf(activity).getNextStartedActivity().getAction());
        menuRow(5);
        assertEquals(URLs.TUTORIAL_URL, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void menuRowsOpenDownloadsAndSettings() {
        menuRow(3);
        assertEquals(DownloadsFragment.TAG, screen());
        activity.onBackPressed();
        idle();
        menuRow(4);
        assertEquals(SettingsFragment.TAG, screen());
    }

    @Test
    public void downloadsButtonOpensDownloadsAndBackReturnsToThePage() {
        activity.findViewById(R.id.web_downloads).performClick();
        idle();
        assertEquals(DownloadsFragment.TAG, screen());
        activity.onBackPressed();
        idle();
        assertEquals(WebPageFragment.TAG, screen());
    }

    @Test
    public void theDownloadsScreenComesBackFromSettingsAndPollsNoMoreOnceClosed() {
        activity.findViewById(R.id.web_downloads).performClick();
        idle();
        // Settings is opened through the bus and then left with back, which must return to the
        // downloads screen.
        BusProvider.getBus().post(new SettingsClicked());
        idle();
        activity.onBackPressed();
        idle();
        assertEquals(DownloadsFragment.TAG, screen());
        controller.pause();
        EventBus.getDefault().post(new EvVideoStartedDownloading(null));
        controller.stop().destroy();
        idle();
        // A zero next-task time means nothing is left scheduled on the main looper after the
        // downloads screen has been paused, sent an event and destroyed.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
        // A fresh activity gives the teardown a live controller to destroy.
        start();
    }

    @Test
    public void backGoesBackInThePageFirst() {
        shadowOf(webView()).setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView()).getGoBackInvocations());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void downloadsAndMenuShowBesideTheUrlBarAtStartAndAfterGo() {
        assertEquals(View.VISIBLE, activity.findViewById(R.id.web_options_layout).getVisibility());
        go("example.org");
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.web_options_layout).getVisibility());
    }

    @Test
    public void theLastRealAddressComesBackAtTheNextStartEvenAfterAYoutubeVisit() {
        // Runs the page-load callbacks once, as a finished load would.
        shadowOf(webView()).performSuccessfulPageLoadClientCallbacks();
        go("example.org/last");
        idle();
        go("www.youtube.com/watch?v=abc");
        idle();
        // Stopping and starting again acts as a relaunch. The address before the video-site visit
        // is restored, and no error toast appears.
        stop();
        start();
        assertEquals("http://example.org/last", urlBar().getText().toString());
        assertEquals("http://example.org/last", shadowOf(webView()).getLastLoadedUrl());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void downloadedVideosCountOnTheBadge() {
        BusProvider.getBus().post(new VideoDownloadedEvent(new Video(1, "a", "/a.mp4", "http://h/a.mp4", null,
                true, 0, false, "mp4", "h", "http://h/", null, false, false, false)));
        TextView badge = activity.findViewById(R.id.web_downloads_count);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("1", badge.getText().toString());
    }

    @Test
    public void downloadNotificationsOpenTheDownloadsScreen() {
        stop();
        // The "open_drawer" extra makes the activity start on the downloads screen.
        start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("open_drawer", true));
        assertEquals(DownloadsFragment.TAG, screen());
    }

    @Test
    public void homePageIsTheSettingWhenSet() {
        RuntimeEnvironment.getApplication().getSharedPreferences(Prefs.SHARED_PREFS, 0).edit()
                .putString(Prefs.SETTINGS_HOME_PAGE, "http://example.org/home").commit();
        assertEquals("http://example.org/home", Prefs.getHomePage());
    }

    @Test
    public void logLinesGoToTheFileLog() throws Exception {
        Timber.i("written to the file log");
        File log = new File(activity.getFilesDir(), FileLoggingTree.LOG_FILE);
        // Lines are written as HTML, with "&nbsp" in place of a space and the calling class as the
        // tag.
        assertTrue(new String(Files.readAllBytes(log.toPath())).contains("I/MainActivityTest</i>:&nbspwritten to the file log"));
    }
}
