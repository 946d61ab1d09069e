/*
 * Hosts the web page screen in content_frame and puts the downloads or settings screen over it as
 * back-stack entries. A screen change comes from the launching or a new intent through
 * handleIntent, or from Otto bus events, which arrive only between onResume and onPause. Back
 * presses go to the web page first, and the activity pops the stack only when the page does not
 * take them.
 */
package acr.browser.lightning;

import acr.browser.lightning.avd.models.events.DownloadsClicked;
import acr.browser.lightning.avd.models.events.NotificationHandledEvent;
import acr.browser.lightning.avd.models.events.SettingsClicked;
import acr.browser.lightning.avd.providers.BusProvider;
import acr.browser.lightning.avd.ui.fragments.DownloadsFragment;
import acr.browser.lightning.avd.ui.fragments.SettingsFragment;
import acr.browser.lightning.avd.ui.fragments.WebPageFragment;
import acr.browser.lightning.avd.ui.interfaces.FragmentStateCallback;
import acr.browser.lightning.avd.utils.Constants;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.ixmevan.videodownloader.ui.activities.BaseActivity;
import com.squareup.otto.Subscribe;

import timber.log.Timber;

/**
 * The launcher: shows the web page screen, and the downloads or settings screen above it when
 * asked.
 */
public class MainActivity extends BaseActivity implements FragmentStateCallback {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        addMoPubView();
        // A recreated activity gets its screens back from the fragment manager, and replacing here
        // would throw away a restored downloads or settings screen.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content_frame, WebPageFragment.newInstance(), WebPageFragment.TAG)
                    .commit();
        }
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed, so the click events below arrive only when fragment
        // transactions can be committed.
        BusProvider.getBus().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        BusProvider.getBus().unregister(this);
    }

    /**
     * The download notifications open the downloads screen.
     */
    private void handleIntent(Intent intent) {
        // Either extra is enough: the id's value is not read here, only its presence.
        if (intent.hasExtra("OpenDownloadedVideoById") || intent.getBooleanExtra("open_drawer", false)) {
            showFragment(DownloadsFragment.newInstance(), DownloadsFragment.TAG);
        }
    }

    private void showFragment(Fragment fragment, String tag) {
        // Each screen gets a back-stack entry under its own tag, so Back returns to the screen
        // beneath, down to the web page, which onCreate added with no entry.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_frame, fragment, tag)
                .addToBackStack(tag)
                .commit();
    }

    @Subscribe
    public void onDownloadsClicked(DownloadsClicked event) {
        showFragment(DownloadsFragment.newInstance(), DownloadsFragment.TAG);
    }

    @Subscribe
    public void onSettingsClicked(SettingsClicked event) {
        showFragment(SettingsFragment.newInstance(), SettingsFragment.TAG);
    }

    @Override
    public void onBackPressed() {
        WebPageFragment webPage = (WebPageFragment) getSupportFragmentManager().findFragmentByTag(WebPageFragment.TAG);
        // The web page gets the first chance only while it is visible; when another screen covers
        // it, Back pops that screen.
        if (webPage != null && webPage.isVisible() && webPage.handleBackPressed()) return;
        super.onBackPressed();
    }

    @Override
    public void onFragmentAttached(Constants.FRAGMENTS fragment) {
        Timber.d("Fragment attached: " + fragment);
    }

    @Override
    public void onFragmentDetached(Constants.FRAGMENTS fragment) {
        Timber.d("Fragment detached: " + fragment);
    }

    /**
     * Tells the download service that its notification was handled.
     */
    public static void onNotificationClicked() {
        // Posts on the shared Otto bus, so it must be called on the main thread, and only
        // subscribers registered at that moment receive the event.
        BusProvider.getBus().post(new NotificationHandledEvent());
    }
}
