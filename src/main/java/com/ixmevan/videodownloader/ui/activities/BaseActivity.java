package com.ixmevan.videodownloader.ui.activities;

import acr.browser.lightning.R;

import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.ixmevan.videodownloader.ui.ads.AdBanner;
import com.ixmevan.videodownloader.ui.ads.AdInterstitial;
import com.ixmevan.videodownloader.ui.ads.MoPubAdView;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.logging.MoPubLog;
import com.mopub.mobileads.FacebookAdapterConfiguration;

import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

public abstract class BaseActivity extends AppCompatActivity {
    private AdInterstitial adInterstitial;
    private AdBanner adBanner;
    /**
     * Static, so after the first activity finishes SDK setup, later activities see it as ready at
     * once.
     */
    protected static boolean isMoPubReady = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // MoPub is initialised before super.onCreate, so setup starts before any layout or ad view
        // exists; it runs on every activity creation.
        initMoPub();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        if (adInterstitial != null) {
            adInterstitial.destroy();
        }
        if (adBanner != null) {
            adBanner.destroy();
        }
        super.onDestroy();
    }

    private void initMoPub() {
        final Map<String, String> bannerParams = new HashMap<>();
        bannerParams.put("native_banner", "true");
        final SdkConfiguration.Builder builder = new SdkConfiguration.Builder(getString(R.string.mopub_banner_phone))
                .withLogLevel(MoPubLog.LogLevel.INFO)
                .withMediatedNetworkConfiguration(FacebookAdapterConfiguration.class.getName(), bannerParams);
        MoPub.initializeSdk(this, builder.build(), initSdkListener());
    }

    private SdkInitializationListener initSdkListener() {
        return new SdkInitializationListener() {
            @Override
            public void onInitializationFinished() {
                // If addMoPubView ran before the SDK was ready, the banner loads here; otherwise
                // addMoPubView has loaded it already.
                if (adBanner != null && !isMoPubReady) {
                    adBanner.showBanner();
                }
                isMoPubReady = true;
            }
        };
    }

    protected void showInterstitial() {
        // Until the SDK is ready, interstitial requests are dropped, not queued.
        if (!isMoPubReady) {
            Timber.w("MoPub not yet initialized");
            return;
        }
        Timber.i("Trying to show interstitial");
        if (adInterstitial != null && adInterstitial.isReady()) {
            adInterstitial.maybeShow();
        } else {
            // A new interstitial is made with a 1000 ms gap instead of the 10000 ms default; on
            // the fresh object it will usually not be ready yet, so maybeShow marks it for showing
            // once loaded. The one it replaces is released first.
            if (adInterstitial != null) {
                adInterstitial.destroy();
            }
            adInterstitial = new AdInterstitial(this)
                    .setMinimumDelay(1000)
                    .refresh();
            adInterstitial.maybeShow();
        }
    }

    /**
     * Expects the layout to contain R.id.adview; only the first call creates the banner, and loads
     * it once the SDK is ready.
     */
    protected void addMoPubView() {
        if (adBanner == null) {
            MoPubAdView bannerView = findViewById(R.id.adview);
            adBanner = new AdBanner(this, bannerView);
            if (isMoPubReady) {
                adBanner.showBanner();
            }
        }
    }
}
