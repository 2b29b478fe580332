/* Stand-in for the Google Mobile Ads SDK: see ../MobileAds.java. */
package com.google.android.gms.ads.formats;

public class NativeAppInstallAd extends NativeAd {
    /**
     * The real ad also offers store, price and star rating.
     */
    private final Image icon;

    public NativeAppInstallAd(CharSequence headline, CharSequence body, CharSequence callToAction, Image image, Image icon) {
        super(headline, body, callToAction, image);
        this.icon = icon;
    }

    public Image getIcon() {
        return icon;
    }

    public interface OnAppInstallAdLoadedListener {
        void onAppInstallAdLoaded(NativeAppInstallAd ad);
    }
}
