/*
 * Drives a MoPubAdView banner. The constructor sets its keywords, auto-refresh, this listener and
 * an ad unit that depends on whether the device is a tablet. Loading only starts when showBanner
 * is called. The load and fail callbacks show or hide the banner by changing its height. destroy
 * releases the view and nulls it, so later calls only log.
 */
package com.ixmevan.videodownloader.ui.ads;

import acr.browser.lightning.R;
import acr.browser.lightning.avd.utils.Utils;

import android.content.Context;
import android.view.ViewGroup;

import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubView;

import timber.log.Timber;

public class AdBanner implements MoPubView.BannerAdListener {
    private MoPubAdView mBanner;

    public AdBanner(Context context, MoPubAdView bannerView) {
        mBanner = bannerView;
        mBanner.setKeywords(Misc.getAdKeyWords());
        mBanner.setAutorefreshEnabled(true);
        mBanner.setBannerAdListener(this);
        mBanner.setAdUnitId(
                context.getString(
                        Utils.isTablet(context) ? R.string.mopub_banner_tablet : R.string.mopub_banner_phone));
    }

    @Override
    public void onBannerLoaded(final MoPubView banner) {
        Timber.e("onBannerLoaded");
        // Once loaded, the banner's height becomes WRAP_CONTENT, so it takes the height of the ad.
        if (mBanner != null) {
            ViewGroup.LayoutParams params = mBanner.getLayoutParams();
            params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            mBanner.setLayoutParams(params);
        }
    }

    /**
     * A failed load sets the height to 0, so no blank space stays in the layout.
     */
    @Override
    public void onBannerFailed(MoPubView banner, MoPubErrorCode error) {
        Timber.e("onBannerFailed: " + error.toString());
        if (mBanner != null) {
            ViewGroup.LayoutParams params = mBanner.getLayoutParams();
            params.height = 0;
            mBanner.setLayoutParams(params);
        }
    }

    @Override
    public void onBannerClicked(MoPubView banner) {
        Timber.i("onBannerClicked");
    }

    @Override
    public void onBannerExpanded(MoPubView banner) {
        Timber.i("onBannerExpanded");
    }

    @Override
    public void onBannerCollapsed(MoPubView banner) {
        Timber.i("onBannerCollapsed");
    }

    /**
     * Logs instead of loading after destroy has run.
     */
    public void showBanner() {
        if (mBanner != null) {
            mBanner.loadAd();
            Timber.i(mBanner + " Loaded: " + mBanner.getAdUnitId());
        } else {
            Timber.e("Banner is null");
        }
    }

    /**
     * Nulling the view makes every later showBanner or callback skip the view.
     */
    public void destroy() {
        Timber.d("onDestroy");
        if (mBanner != null) {
            mBanner.destroy();
        }
        mBanner = null;
    }
}
