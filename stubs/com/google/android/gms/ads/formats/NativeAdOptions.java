/* Stand-in for the Google Mobile Ads SDK: see ../MobileAds.java. The options change nothing here. */
package com.google.android.gms.ads.formats;

public class NativeAdOptions {
    public static final int ADCHOICES_TOP_RIGHT = 1;

    public static class Builder {
        /**
         * Ignored here, while the real option places the AdChoices overlay.
         */
        public Builder setAdChoicesPlacement(int placement) {
            return this;
        }

        public NativeAdOptions build() {
            return new NativeAdOptions();
        }
    }
}
