/* Stand-in for the MoPub ad SDK (an ad service, not rebuilt): it shows no ads and reports no fill. */
package com.mopub.common.logging;

public final class MoPubLog {
    private MoPubLog() {
    }

    public enum LogLevel { INFO }
}
