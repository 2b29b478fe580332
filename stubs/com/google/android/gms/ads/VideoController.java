/* Stand-in for the Google Mobile Ads SDK: see MobileAds.java. The test ads carry no video. */
package com.google.android.gms.ads;

public class VideoController {
    /**
     * Always false here, while the real one reports the ad's actual video.
     */
    public boolean hasVideoContent() {
        return false;
    }
}
