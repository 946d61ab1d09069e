/*
 * Wraps a MoPubInterstitial and limits how often it is shown. maybeShow shows the ad only if
 * enough time has passed since lastShown. If the ad is not loaded yet, it sets mustShow and forces
 * a refresh, and onInterstitialLoaded calls maybeShow again when loading finishes. Being dismissed
 * restarts the timer and preloads the next ad. destroy nulls the wrapped ad, and the callbacks
 * check for this.
 */
package com.ixmevan.videodownloader.ui.ads;

import acr.browser.lightning.R;
import acr.browser.lightning.avd.utils.Utils;

import android.app.Activity;
import android.os.SystemClock;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import timber.log.Timber;

public class AdInterstitial implements MoPubInterstitial.InterstitialAdListener {
    private MoPubInterstitial interstitial;
    private String keyWords;
    private boolean mustShow;

    /**
     * Uptime in milliseconds when an ad was last shown or dismissed. It starts at 0, so the first
     * call passes once uptime has reached minDelayBetween.
     */
    private long lastShown;
    private long minDelayBetween = 10000;

    public AdInterstitial(Activity activity) {
        keyWords = Misc.getAdKeyWords();
        String uid = Utils.isTablet(activity) ? activity.getString(R.string.mopub_interstitial_tablet)
                : activity.getString(R.string.mopub_interstitial_phone);

        interstitial = new MoPubInterstitial(activity, uid);
        interstitial.setInterstitialAdListener(this);
        interstitial.setKeywords(keyWords);
    }

    public void destroy() {
        if (interstitial == null) return;
        interstitial.destroy();
        interstitial = null;
    }

    /**
     * Returns this, so it can be chained after the constructor or setMinimumDelay.
     */
    public AdInterstitial refresh() {
        if (interstitial != null) {
            interstitial.forceRefresh();
        }
        return this;
    }

    public AdInterstitial setMinimumDelay(long delay) {
        this.minDelayBetween = delay;
        return this;
    }

    public void maybeShow() {
        if (interstitial == null) return;
        // Example: with lastShown 50000, now 53000 and a delay of 10000, diff is 3000. That is
        // under the limit, so the call logs "try again in 7000" and returns.
        if (SystemClock.uptimeMillis() - lastShown < minDelayBetween) {
            final long diff = SystemClock.uptimeMillis() - lastShown;
            Timber.i("I won't show an interstitial right now because the last one occured only " + diff
                    + " milliseconds ago. Please try again in " + (minDelayBetween - diff) + " milliseconds.");
            return;
        }

        // Keywords are set again before the forced load, and mustShow lets the load callback
        // finish the show.
        if (!interstitial.isReady()) {
            Timber.w("Interstitial is not ready yet, it will be rescheduled. Forcing refresh.");
            interstitial.setKeywords(keyWords);
            mustShow = true;
            refresh();
            return;
        }

        Timber.i("Interstitial ready. It's show time!");
        mustShow = false;
        // The time is stamped before show, so calls made while the ad opens are gated too.
        lastShown = SystemClock.uptimeMillis();
        interstitial.show();
    }

    public boolean isReady() {
        return interstitial.isReady();
    }

    @Override
    public void onInterstitialLoaded(final MoPubInterstitial interstitial) {
        Timber.i("interstitial loaded");
        // Only a load that a maybeShow call asked for is shown. Plain preloads just wait.
        if (mustShow) {
            maybeShow();
        }
    }

    @Override
    public void onInterstitialFailed(final MoPubInterstitial interstitial, final MoPubErrorCode errorCode) {
        Timber.w("interstitial failed : " + errorCode.toString());
        // If this wrapper was destroyed, the ad that reported the failure is destroyed too.
        if (this.interstitial == null) {
            interstitial.destroy();
        }
        // A failed load cancels any pending show.
        mustShow = false;
    }

    @Override
    public void onInterstitialShown(final MoPubInterstitial interstitial) {
        Timber.i("interstitial shown!");
        mustShow = false;
    }

    @Override
    public void onInterstitialClicked(final MoPubInterstitial interstitial) {
        Timber.d("onInterstitialClicked");
    }

    @Override
    public void onInterstitialDismissed(final MoPubInterstitial interstitial) {
        Timber.i("interstitial dismissed, refreshing!");
        // Checks the wrapper's own field, but acts on the ad passed to the callback: it reloads
        // that ad if the wrapper is still active and destroys it otherwise.
        if (this.interstitial != null) {
            interstitial.setKeywords(keyWords);
            interstitial.forceRefresh();
        } else {
            interstitial.destroy();
        }
        // Dismissal restarts the gap, so the next show waits minDelayBetween from when the ad
        // closed.
        lastShown = SystemClock.uptimeMillis();
    }
}
