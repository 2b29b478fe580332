/*
 * Hosts a toolbar and a two-page pager of download and folder fragments linked to tabs, and asks
 * for external storage write access on creation. EasyPermissions receives the permission result
 * and then calls the granted, denied or rationale callbacks here. A grant tells each page fragment
 * to start tracking, and declining the rationale closes the activity.
 */
package com.evrarel.whatsappdownloader

import android.Manifest
import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.view.Menu
import android.view.MenuItem
import com.evrarel.doload.R
import com.evrarel.frame.util.ImageSaver
import com.evrarel.utils.getApp
import com.evrarel.whatsappdownloader.helpers.ShareHelper
import com.evrarel.whatsappdownloader.helpers.logEvent
import kotlinx.android.synthetic.main.activity_main.*
import pub.devrel.easypermissions.EasyPermissions
import pub.devrel.easypermissions.PermissionRequest

class MainActivity : AppCompatActivity(), EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks {
    
    /**
     * The adapter hands out these instances by position, so index 0 is the first page; the grant
     * callback acts on this same list.
     */
    private val fragments = arrayListOf(DownloadFragment(), FolderFragment())
    private lateinit var pagerAdapter: MainPagerAdapter
    
    private fun requestStoragePermission() {

        // Nothing happens when access is already held, so in that case the fragments are not told
        // to start tracking from here.
        if (!EasyPermissions.hasPermissions(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            val prompt = getApp().getString(R.string.permission_dialog_message,
                    getApp().getString(R.string.permission_storage))
            // Request code 10 tags this request, though none of the callbacks below check the
            // code.
            EasyPermissions.requestPermissions(PermissionRequest.Builder(this, 10, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    .setRationale(prompt)
                    .setPositiveButtonText(android.R.string.ok)
                    .setNegativeButtonText(android.R.string.cancel)
                    .build())
        }
        
    }
    
    /**
     * Accepting the rationale needs no extra step in this activity.
     */
    override fun onRationaleAccepted(requestCode: Int) { }
    
    /**
     * A denial asks again, so the prompt repeats until the user grants access or declines the
     * rationale. A permanent denial, which the system answers at once, is not asked again.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        if (!EasyPermissions.somePermissionPermanentlyDenied(this, perms)) requestStoragePermission()
    }
    
    override fun onRationaleDenied(requestCode: Int) {
        finish()
    }
    
    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
        // Only a grant that includes write storage starts tracking in the fragments.
        if (perms.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            fragments.forEach { it.onTrackingStart() }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The empty title leaves the logo, set as navigation icon, as the toolbar's only content.
        toolbar.title = ""
        toolbar.navigationIcon = ContextCompat.getDrawable(getApp(), R.drawable.icon_logo)
        setSupportActionBar(toolbar)

        // This runs before the pager is built, and its answer arrives later through the callbacks.
        requestStoragePermission()
        
        pagerAdapter = MainPagerAdapter(supportFragmentManager)
        vgMain.adapter = pagerAdapter
        // The two listeners sync both ways: swiping moves the tab indicator, and tapping a tab
        // moves the pager.
        vgMain.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabs))
        tabs.addOnTabSelectedListener(TabLayout.ViewPagerOnTabSelectedListener(vgMain))
        
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_main, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Each known item runs its action and yields an event name to log; any other item, or a
        // null item, yields null and logs nothing.
        val eventId = when(item?.itemId) {
            R.id.menu_share -> {
                ShareHelper.shareApp(getApp())
                "侧栏_分享"
            }
            R.id.menu_contact -> {
                ImageSaver.sendFeedback(getApp(), null)
                "侧栏_反馈"
            }
            R.id.menu_rate -> {
                ImageSaver.rateApp(getApp(), null)
                "侧栏_评分"
            }
            else -> null
        }
        
        if (eventId != null) {
            logEvent(eventId)
        }
        
        // The superclass decides the return value for every item, handled or not.
        return super.onOptionsItemSelected(item)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarding lets EasyPermissions route the result to this activity's granted and denied
        // callbacks.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    /**
     * Being inner lets it read the activity's fragment list, so its count and positions follow
     * that list.
     */
    inner class MainPagerAdapter(fm: FragmentManager): FragmentPagerAdapter(fm) {
        override fun getCount(): Int = fragments.size

        override fun getItem(position: Int): Fragment = fragments[position]

    }
}
