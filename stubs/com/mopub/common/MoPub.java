/* Stand-in for the MoPub ad SDK (an ad service, not rebuilt): it shows no ads and reports no fill. */
package com.mopub.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class MoPub {
    private MoPub() {
    }

    /** Nothing to set up: the end of initialisation is reported later, on the main thread. */
    public static void initializeSdk(Context context, SdkConfiguration configuration, final SdkInitializationListener listener) {
        if (listener == null) return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override public void run() {
                listener.onInitializationFinished();
            }
        });
    }
}
