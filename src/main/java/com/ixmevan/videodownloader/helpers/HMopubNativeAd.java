/*
 * Adds native ads to a RecyclerView of videos by wrapping the given VideosAdapter in a
 * MoPubRecyclerAdapter. A static block builds two renderers once, and every instance shares them:
 * one for Facebook-mediated ads and one for static MoPub ads. init must run before destroy does
 * anything: it sets the ad slots, registers both renderers, puts the wrapper on the RecyclerView
 * and then starts loading ads. destroy releases the wrapper that init stored.
 */
package com.ixmevan.videodownloader.helpers;

import acr.browser.lightning.R;
import acr.browser.lightning.avd.ui.adapters.VideosAdapter;

import android.app.Activity;

import androidx.recyclerview.widget.RecyclerView;

import com.mopub.nativeads.FacebookAdRenderer;
import com.mopub.nativeads.MoPubNativeAdPositioning;
import com.mopub.nativeads.MoPubRecyclerAdapter;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.ViewBinder;

public class HMopubNativeAd {
    public static final FacebookAdRenderer facebookRenderer;
    public static final MoPubStaticNativeAdRenderer staticRenderer;
    public MoPubRecyclerAdapter mMopubAdapter;

    static {
        // Maps the title, text, icon, call-to-action and ad-choices views in the Facebook row
        // layout, so the renderer knows where to put each asset.
        final FacebookAdRenderer.FacebookViewBinder facebookViewBinder = new FacebookAdRenderer.FacebookViewBinder.Builder(R.layout.item_ad_native_row_facebook)
                .titleId(R.id.native_title)
                .textId(R.id.native_text)
                .adIconViewId(R.id.native_icon)
                .callToActionId(R.id.native_cta)
                .adChoicesRelativeLayoutId(R.id.native_privacy_information_icon_layout).build();
        facebookRenderer = new FacebookAdRenderer(facebookViewBinder);
        // The static layout uses an icon image and a privacy icon image, where the Facebook binder
        // uses an icon view and a privacy layout.
        final ViewBinder staticViewBinder = new ViewBinder.Builder(R.layout.item_ad_native_row)
                .titleId(R.id.native_title)
                .textId(R.id.native_text)
                .iconImageId(R.id.native_icon_image)
                .callToActionId(R.id.native_cta)
                .privacyInformationIconImageId(R.id.native_privacy_information_icon_image)
                .build();
        staticRenderer = new MoPubStaticNativeAdRenderer(staticViewBinder);
    }

    public void init(Activity activity, RecyclerView recyclerView, VideosAdapter videosAdapter, String adUnitID) {
        // Ads go in twelve fixed slots. The gap between slots is four, except from 12 to 14, where
        // it is two. No slot is added after 42.
        MoPubNativeAdPositioning.MoPubClientPositioning positioning = MoPubNativeAdPositioning.clientPositioning();
        positioning.addFixedPosition(0);
        positioning.addFixedPosition(4);
        positioning.addFixedPosition(8);
        positioning.addFixedPosition(12);
        positioning.addFixedPosition(14);
        positioning.addFixedPosition(18);
        positioning.addFixedPosition(22);
        positioning.addFixedPosition(26);
        positioning.addFixedPosition(30);
        positioning.addFixedPosition(34);
        positioning.addFixedPosition(38);
        positioning.addFixedPosition(42);

        mMopubAdapter = new MoPubRecyclerAdapter(activity, videosAdapter, positioning);
        // Both renderers are registered, so the SDK can render ads in either of the two bound
        // layouts.
        mMopubAdapter.registerAdRenderer(facebookRenderer);
        mMopubAdapter.registerAdRenderer(staticRenderer);
        // KEEP_ADS_FIXED keeps the ads in their slots when the wrapped adapter's content changes.
        mMopubAdapter.setContentChangeStrategy(MoPubRecyclerAdapter.ContentChangeStrategy.KEEP_ADS_FIXED);

        // The wrapper is attached before loadAds, so loaded ads appear in a list that is already
        // displayed.
        recyclerView.setAdapter(mMopubAdapter);
        mMopubAdapter.loadAds(adUnitID);
    }

    /**
     * Does nothing if init never ran. The field is not cleared, so a second call destroys the same
     * wrapper again.
     */
    public void destroy() {
        if (mMopubAdapter != null) {
            mMopubAdapter.destroy();
        }
    }
}
