/* Stand-in for the MoPub ad SDK (an ad service, not rebuilt): it shows no ads and reports no fill. */
package com.mopub.common;

import android.content.Context;

public final class MoPub {
    private MoPub() {
    }

    /** Nothing to set up: initialisation finishes at once. */
    public static void initializeSdk(Context context, SdkConfiguration configuration, SdkInitializationListener listener) {
        if (listener != null) listener.onInitializationFinished();
    }
}
