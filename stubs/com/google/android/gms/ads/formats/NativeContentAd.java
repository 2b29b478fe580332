/* Stand-in for the Google Mobile Ads SDK: see ../MobileAds.java. */
package com.google.android.gms.ads.formats;

public class NativeContentAd extends NativeAd {
    /**
     * The real ad also offers an advertiser name.
     */
    private final Image logo;

    public NativeContentAd(CharSequence headline, CharSequence body, CharSequence callToAction, Image image, Image logo) {
        super(headline, body, callToAction, image);
        this.logo = logo;
    }

    public Image getLogo() {
        return logo;
    }

    public interface OnContentAdLoadedListener {
        void onContentAdLoaded(NativeContentAd ad);
    }
}
