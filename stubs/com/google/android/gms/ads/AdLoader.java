/*
 * Stand-in for the Google Mobile Ads SDK: see MobileAds.java. loadAd answers on the main thread
 * with a local test ad; the two native formats take turns from one request to the next.
 */
package com.google.android.gms.ads;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.NativeAdOptions;
import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

public class AdLoader {
    private static int requests;
    private final Builder builder;

    private AdLoader(Builder builder) {
        this.builder = builder;
    }

    /**
     * The real SDK fetches an ad from the network; this stub ignores the request and posts a local
     * test ad on the main thread, alternating the two formats across all loaders.
     */
    public void loadAd(AdRequest request) {
        final boolean install = requests++ % 2 == 0;
        new Handler(Looper.getMainLooper()).post(() -> {
            NativeAd.Image image = new NativeAd.Image(new ColorDrawable(Color.LTGRAY));
            NativeAd.Image icon = new NativeAd.Image(new ColorDrawable(Color.BLUE));
            if (install) {
                builder.installListener.onAppInstallAdLoaded(new NativeAppInstallAd(
                        "Test ad: app install", "A stand-in ad; no ad service is called.", "Install", image, icon));
            } else {
                builder.contentListener.onContentAdLoaded(new NativeContentAd(
                        "Test ad: content", "A stand-in ad; no ad service is called.", "Open", image, icon));
            }
        });
    }

    public static class Builder {
        private NativeAppInstallAd.OnAppInstallAdLoadedListener installListener;
        private NativeContentAd.OnContentAdLoadedListener contentListener;

        public Builder(android.content.Context context, String adUnitId) {
        }

        public Builder forAppInstallAd(NativeAppInstallAd.OnAppInstallAdLoadedListener listener) {
            installListener = listener;
            return this;
        }

        public Builder forContentAd(NativeContentAd.OnContentAdLoadedListener listener) {
            contentListener = listener;
            return this;
        }

        /**
         * The listener is dropped here, so no failure callback ever fires.
         */
        public Builder withAdListener(AdListener listener) {
            return this;
        }

        public Builder withNativeAdOptions(NativeAdOptions options) {
            return this;
        }

        public AdLoader build() {
            return new AdLoader(this);
        }
    }
}
