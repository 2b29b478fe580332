/*
 * Application subclass whose onCreate sets up ApplicationProxy first, then Firebase and the mobile
 * ads SDK.
 */
package com.evrarel.whatsappdownloader

import android.app.Application
import com.evrarel.appcontext.ApplicationProxy
import com.google.android.gms.ads.MobileAds
import com.google.firebase.FirebaseApp

class DMApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Runs first so that getApp-based helpers work from here on.
        ApplicationProxy.init(this)
        FirebaseApp.initializeApp(this)
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000")
    }
}
