/* Stand-in for the Google Mobile Ads SDK: see ../MobileAds.java. */
package com.google.android.gms.ads.formats;

import android.graphics.drawable.Drawable;
import com.google.android.gms.ads.VideoController;
import java.util.Collections;
import java.util.List;

public abstract class NativeAd {
    private final CharSequence headline;
    private final CharSequence body;
    private final CharSequence callToAction;
    private final List<Image> images;
    private final VideoController videoController = new VideoController();

    NativeAd(CharSequence headline, CharSequence body, CharSequence callToAction, Image image) {
        this.headline = headline;
        this.body = body;
        this.callToAction = callToAction;
        // There is always exactly one image here, while a real ad may supply several.
        this.images = Collections.singletonList(image);
    }

    public CharSequence getHeadline() {
        return headline;
    }

    public CharSequence getBody() {
        return body;
    }

    public CharSequence getCallToAction() {
        return callToAction;
    }

    public List<Image> getImages() {
        return images;
    }

    public VideoController getVideoController() {
        return videoController;
    }

    /**
     * Does nothing here, while the real destroy releases the ad's resources.
     */
    public void destroy() {
    }

    public static class Image {
        private final Drawable drawable;

        public Image(Drawable drawable) {
            this.drawable = drawable;
        }

        public Drawable getDrawable() {
            return drawable;
        }
    }
}
