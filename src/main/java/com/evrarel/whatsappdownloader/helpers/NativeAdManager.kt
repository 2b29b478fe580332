/*
 * Loads native ads and shows them inside page views that callers register. registerAdView destroys
 * any ad kept in the view's tag, hides the ad parent, stores a weak reference to the view under
 * the page name, and starts a load. When an install or content ad arrives, bindAd looks up the
 * view for that page, keeps the ad in its tag, hides the other ad container, fills the matching
 * one and shows the ad parent. The single shared instance holds the page map, so registering the
 * same page name again replaces the earlier view.
 */
package com.evrarel.whatsappdownloader.helpers

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.evrarel.event.BaseAdHelper
import com.evrarel.eventbus.EventDispatcher
import com.evrarel.utils.getApp
import com.evrarel.doload.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.formats.MediaView
import com.google.android.gms.ads.formats.NativeAd
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.NativeAppInstallAd
import com.google.android.gms.ads.formats.NativeAppInstallAdView
import com.google.android.gms.ads.formats.NativeContentAd
import com.google.android.gms.ads.formats.NativeContentAdView
import java.lang.ref.WeakReference
import java.util.LinkedHashMap

/**
 * The private constructor and the eager companion instance give one manager that every caller
 * shares.
 */
class NativeAdManager private constructor() : BaseAdHelper(EventDispatcher.getDispatcher()) {
    companion object {
        private val instance = NativeAdManager()

        fun getInstance(): NativeAdManager {
            return instance
        }
    }

    private val adUnitId: String = "ca-app-pub-0000000000000000/0000000000"
    /**
     * Maps each page name to its view. Weak references let a discarded view be collected, and
     * bindAd then drops the ad. Entries are replaced here but never removed.
     */
    private val adViews: MutableMap<String, WeakReference<View>> = LinkedHashMap()

    class AdFailureListener: AdListener() {
        /** Gets called when an ad request failed.  */
        override fun onAdFailedToLoad(errorCode: Int) {
        }
    }

    /**
     * Every registered view must contain R.id.cvAdParent, because this method sets that child's
     * visibility directly.
     */
    private fun setAdParentVisible(view: View, visible: Boolean) {
        val cvAds = view.findViewById<View>(R.id.cvAdParent)
        cvAds.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * Fills an install ad. It assigns the asset views by id, sets the texts, shows the icon only
     * when it has a drawable, then chooses video or still-image display.
     */
    private fun populateInstallAdView(adView: NativeAppInstallAdView, nativeAppInstallAd: NativeAppInstallAd) {
        adView.visibility = View.VISIBLE

        adView.iconView = adView.findViewById(R.id.ivAdIcon)
        adView.headlineView = adView.findViewById(R.id.tvAdTitle)
        adView.bodyView = adView.findViewById(R.id.tvAdDesc)
        adView.callToActionView = adView.findViewById(R.id.btnAdAction)

        (adView.headlineView as TextView).text = nativeAppInstallAd.headline
        (adView.bodyView as TextView).text = nativeAppInstallAd.body
        (adView.callToActionView as TextView).text = nativeAppInstallAd.callToAction

        // The icon is hidden first, so a missing icon or drawable leaves the slot gone instead of
        // showing a stale image.
        adView.iconView.visibility = View.GONE
        val icon = nativeAppInstallAd.icon
        if (icon != null) {
            val drawable = icon.drawable
            if (drawable != null) {
                adView.iconView.visibility = View.VISIBLE
                (adView.iconView as ImageView).setImageDrawable(drawable)
            }
        }

        val ivImage = adView.findViewById<ImageView>(R.id.ivAdContentImage)
        val mediaView = adView.findViewById<MediaView>(R.id.adMediaView)

        // Video ads use the MediaView and make the still image INVISIBLE, so it keeps its layout
        // space. Other ads hide the MediaView and show the first image.
        if (nativeAppInstallAd.videoController.hasVideoContent()) {
            ivImage.visibility = View.INVISIBLE
            mediaView.visibility = View.VISIBLE
            adView.mediaView = mediaView
        } else {
            mediaView.visibility = View.GONE
            ivImage.visibility = View.VISIBLE
            adView.imageView = ivImage
            // A null or empty image list gives a null drawable, which clears the ImageView.
            val drawable = nativeAppInstallAd.images?.firstOrNull()?.drawable
            ivImage.setImageDrawable(drawable)
        }
        // Registered last, once its asset views are assigned.
        adView.setNativeAd(nativeAppInstallAd)
    }

    /**
     * Uses the same steps as populateInstallAdView, except that content ads provide a logo instead
     * of an icon, placed in the same ivAdIcon view.
     */
    private fun populateContentAdView(adView: NativeContentAdView, nativeContentAd: NativeContentAd) {
        adView.visibility = View.VISIBLE

        adView.logoView = adView.findViewById(R.id.ivAdIcon)
        adView.headlineView = adView.findViewById(R.id.tvAdTitle)
        adView.bodyView = adView.findViewById(R.id.tvAdDesc)
        adView.callToActionView = adView.findViewById(R.id.btnAdAction)

        (adView.headlineView as TextView).text = nativeContentAd.headline
        (adView.bodyView as TextView).text = nativeContentAd.body
        (adView.callToActionView as TextView).text = nativeContentAd.callToAction

        adView.logoView.visibility = View.GONE
        val icon = nativeContentAd.logo
        if (icon != null) {
            val drawable = icon.drawable
            if (drawable != null) {
                adView.logoView.visibility = View.VISIBLE
                (adView.logoView as ImageView).setImageDrawable(drawable)
            }
        }

        val ivImage = adView.findViewById<ImageView>(R.id.ivAdContentImage)
        val mediaView = adView.findViewById<MediaView>(R.id.adMediaView)

        if (nativeContentAd.videoController.hasVideoContent()) {
            ivImage.visibility = View.INVISIBLE
            mediaView.visibility = View.VISIBLE
            adView.mediaView = mediaView
        } else {
            mediaView.visibility = View.GONE
            ivImage.visibility = View.VISIBLE
            adView.imageView = ivImage
            val drawable = nativeContentAd.images?.firstOrNull()?.drawable
            ivImage.setImageDrawable(drawable)
        }
        // Registered last, once its asset views are assigned.
        adView.setNativeAd(nativeContentAd)
    }

    /**
     * Builds a new loader on each call. Both format handlers capture pageName, so the ad goes to
     * whichever view is registered under that name when it arrives.
     */
    private fun loadAd(pageName: String) {
        val builder = AdLoader.Builder(getApp(), adUnitId)

        builder.forAppInstallAd { ad: NativeAppInstallAd ->
            println("Admob onAppInstallAdLoaded")
            bindAd(pageName, ad)
        }
        builder.forContentAd { ad: NativeContentAd ->
            println("Admob onContentAdLoaded: ")
            bindAd(pageName, ad)

        }

        // On a failed load the ad parent stays GONE, as registerAdView set it.
        val adLoader: AdLoader = builder.withAdListener(AdFailureListener())
                .withNativeAdOptions(
                        NativeAdOptions.Builder()
                                .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
                                .build()
                )
                .build()

        val request = AdRequest.Builder().build()
        adLoader.loadAd(request)
    }

    private fun bindAd(pageName: String, ad: NativeAd) {
        // If the page has no entry, or its view was collected, the method returns and the ad is
        // kept nowhere.
        val wrAdView = adViews[pageName]?:return
        val adView = wrAdView.get()?: return

        // Keeping the ad in the tag lets the next registerAdView call on this view destroy it.
        adView.tag = ad

        // The ad containers are looked up through this module's own R class
        when (ad) {
            is NativeContentAd -> {
                val nativeInstallAppView = adView.findViewById<NativeAppInstallAdView>(com.evrarel.whatsappdownloader.R.id.nativeInstallAppView)
                nativeInstallAppView.visibility = View.GONE
                val nativeContentView = adView.findViewById<NativeContentAdView>(com.evrarel.whatsappdownloader.R.id.nativeContentView)
                populateContentAdView(nativeContentView, ad)
            }
            is NativeAppInstallAd -> {
                val nativeContentView = adView.findViewById<NativeContentAdView>(com.evrarel.whatsappdownloader.R.id.nativeContentView)
                nativeContentView.visibility = View.GONE
                val nativeInstallAppView = adView.findViewById<NativeAppInstallAdView>(com.evrarel.whatsappdownloader.R.id.nativeInstallAppView)
                populateInstallAdView(nativeInstallAppView, ad)
            }
            else -> return
        }

        // The parent is shown only after one branch has filled a container; an unknown ad type
        // returns earlier and leaves it hidden.
        setAdParentVisible(adView, true)
    }

    /**
     * The view must contain nativeInstallAppView, nativeContentView and cvAdParent. For example,
     * registering page "main" twice with the same view destroys the first ad, hides the parent and
     * loads again. A different view under "main" replaces the old reference.
     */
    fun registerAdView(pageName: String, adView: View) {
        // Each destroy runs only when the tag holds an ad of that type.
        adView.tag?.let {
            try {
                (it as? NativeContentAd)?.destroy()
            } catch (e: Exception) { }

            try {
                (it as? NativeAppInstallAd)?.destroy()
            } catch (e: Exception) { }

            adView.tag = null
            println("destroy old ad")
        }

        setAdParentVisible(adView, false)
        adViews[pageName] = WeakReference(adView)
        loadAd(pageName)
    }
}
