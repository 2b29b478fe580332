/*
 * Base fragment whose tracking start calls an overridable reload hook, and whose view teardown
 * clears its cache.
 */
package com.evrarel.whatsappdownloader

import android.support.v4.app.Fragment
import com.evrarel.whatsappdownloader.helpers.logEvent

open class BaseDownloadFragment: Fragment() {
    private var eventSent = false
    private var cache: HashMap<*, *>? = null
    
    open fun onTrackingStart() { reloadFiles() }

    open fun reloadFiles() {  }
    
    fun trackEvent(eventId: String, isPrimary: Boolean) {
        // The flag lets the event log only once per fragment instance; a primary event sends 1,
        // others send 2.
        if (eventSent) return
        
        eventSent = true
        
        val value = when {
            isPrimary -> 1
            else -> 2
        }
        logEvent(eventId, "内容", value)
    }
    
    open fun clearCache() {
        cache?.clear()
    }
    
    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }
}
