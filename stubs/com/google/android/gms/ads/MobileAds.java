/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms:play-services-ads is not served
 * here, and an ad service is not rebuilt). It has only the members this app calls; AdLoader answers
 * with a plainly labelled local test ad. See README.md.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /**
     * Empty here, while the real call initializes the SDK.
     */
    public static void initialize(Context context, String applicationId) {
    }
}
