/* Stand-in for the Google Mobile Ads SDK: see MobileAds.java. */
package com.google.android.gms.ads;

public abstract class AdListener {
    /**
     * The stub loader never calls this, while the real listener also has other callbacks.
     */
    public void onAdFailedToLoad(int errorCode) {
    }
}
