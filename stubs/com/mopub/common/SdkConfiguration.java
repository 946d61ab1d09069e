/* Stand-in for the MoPub ad SDK (an ad service, not rebuilt): it shows no ads and reports no fill. */
package com.mopub.common;

import com.mopub.common.logging.MoPubLog;

import java.util.Map;

public final class SdkConfiguration {
    private SdkConfiguration() {
    }

    public static final class Builder {
        public Builder(String adUnitId) {
        }

        public Builder withLogLevel(MoPubLog.LogLevel logLevel) {
            return this;
        }

        public Builder withMediatedNetworkConfiguration(String adapterConfigurationClass, Map<String, String> configuration) {
            return this;
        }

        public SdkConfiguration build() {
            return new SdkConfiguration();
        }
    }
}
