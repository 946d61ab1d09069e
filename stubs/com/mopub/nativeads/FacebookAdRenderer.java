/* Stand-in for the MoPub ad SDK (an ad service, not rebuilt): it shows no ads and reports no fill. */
package com.mopub.nativeads;

public class FacebookAdRenderer {
    public FacebookAdRenderer(FacebookViewBinder viewBinder) {
    }

    public static final class FacebookViewBinder {
        private FacebookViewBinder() {
        }

        public static final class Builder {
            public Builder(int layoutId) {
            }

            public Builder titleId(int id) {
                return this;
            }

            public Builder textId(int id) {
                return this;
            }

            public Builder adIconViewId(int id) {
                return this;
            }

            public Builder callToActionId(int id) {
                return this;
            }

            public Builder adChoicesRelativeLayoutId(int id) {
                return this;
            }

            public FacebookViewBinder build() {
                return new FacebookViewBinder();
            }
        }
    }
}
