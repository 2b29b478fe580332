/*
 * Checks MainActivity's shell: the toolbar, two tabs tied to the pager, the overflow menu and the
 * storage permission flow with its rationale dialog. It also checks what the share, feedback and
 * rate items start. It ends with the logEvent helper's rules for which parameters reach the
 * analytics bundle. All tests run on AppTest's fresh device, so started intents and logged events
 * come only from each test's own steps.
 */
package com.evrarel.whatsappdownloader

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.support.v7.widget.RecyclerView
import com.evrarel.appcontext.ApplicationProxy
import com.evrarel.doload.R
import com.evrarel.whatsappdownloader.helpers.logEvent
import kotlinx.android.synthetic.main.activity_main.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

class MainActivityTest : AppTest() {
    private val storagePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE

    @Test
    fun startShowsToolbarTabsPagerAndMenu() {
        val activity = startMain()
        assertTrue(app is DMApplication)
        // The application Robolectric set up is the same one ApplicationProxy hands out.
        assertEquals(app, ApplicationProxy.requireApplication())
        assertNotNull(activity.toolbar.navigationIcon)
        assertEquals(2, activity.tabs.tabCount)
        activity.tabs.getTabAt(1)!!.select()
        // Tabs and pager follow each other both ways: picking a tab moves the pager, and moving
        // the pager selects the tab.
        assertEquals(1, activity.vgMain.currentItem)
        activity.vgMain.currentItem = 0
        assertEquals(0, activity.tabs.selectedTabPosition)
        val menu = activity.toolbar.menu
        assertEquals(listOf(R.id.menu_share, R.id.menu_contact, R.id.menu_rate), (0 until menu.size()).map { menu.getItem(it).itemId })
    }

    @Test
    fun grantedPermissionLoadsBothTabs() {
        val activity = startMain(grant = false)
        // Without a grant, the activity asks for storage access on start.
        assertEquals(listOf(storagePermission), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        statusFile("new.jpg")
        savedFile("kept.jpg")
        answerPermission(activity, PackageManager.PERMISSION_GRANTED)
        idle()
        // One status file plus its ad row makes two rows; the saved tab shows its single file with
        // no ad row.
        assertEquals(2, activity.findViewById<RecyclerView>(R.id.rvDownload).adapter!!.itemCount)
        assertEquals(1, activity.findViewById<RecyclerView>(R.id.rvFolder).adapter!!.itemCount)
    }

    @Test
    fun deniedPermissionIsAskedAgainUntilDeniedForGood() {
        val activity = startMain(grant = false)
        val first = shadowOf(activity).lastRequestedPermission
        // After a plain denial the system wants the rationale shown before asking again.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(storagePermission, true)
        answerPermission(activity, PackageManager.PERMISSION_DENIED)
        idle()
        // Confirming the rationale dialog asks for the permission again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val second = shadowOf(activity).lastRequestedPermission
        // A new request object means the permission was asked for again.
        assertNotSame(first, second)
        // "Don't ask again": the system answers at once, so asking again would never end.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(storagePermission, false)
        answerPermission(activity, PackageManager.PERMISSION_DENIED)
        idle()
        // After a denial with no rationale, the last request is unchanged, so no further request
        // was made.
        assertSame(second, shadowOf(activity).lastRequestedPermission)
    }

    @Test
    fun declinedRationaleClosesTheScreen() {
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(storagePermission, true)
        val activity = startMain(grant = false)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertTrue(shadowOf(dialog).message.contains(app.getString(R.string.permission_storage)))
        // Declining the rationale finishes the activity instead of asking again.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun menuShareSendsTheAppIconAndMessage() {
        startMain().toolbar.menu.performIdentifierAction(R.id.menu_share, 0)
        val chooser = nextStarted()!!
        // The chooser wraps the real send intent in EXTRA_INTENT.
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("image/png", send.type)
        assertEquals(app.getString(R.string.domo_share_message_title), send.getStringExtra(Intent.EXTRA_SUBJECT))
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains(app.packageName))
        // The icon reaches the receiving app as a content URI of the app's FileProvider, backed by
        // a non-empty file in the cache folder.
        val stream = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("com.evrarel.doload.FileProvider", stream.authority)
        assertTrue(File(app.cacheDir, stream.lastPathSegment!!).length() > 0)
        assertEquals("侧栏_分享", RecordingAnalytics.events.last().first)
    }

    @Test
    fun menuFeedbackAndRateOpenOnlyWhatResolves() {
        val activity = startMain()
        activity.toolbar.menu.performIdentifierAction(R.id.menu_contact, 0)
        activity.toolbar.menu.performIdentifierAction(R.id.menu_rate, 0)
        // With no mail or store app installed, neither item starts anything.
        assertNull(nextStarted())

        install("mail.app", IntentFilter(Intent.ACTION_SENDTO).apply { addDataScheme("mailto") })
        install("store.app", IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("market") })
        activity.toolbar.menu.performIdentifierAction(R.id.menu_contact, 0)
        val mail = nextStarted()!!
        assertEquals("mailto", mail.data!!.scheme)
        assertEquals(app.getString(R.string.app_name), mail.getStringExtra(Intent.EXTRA_SUBJECT))
        activity.toolbar.menu.performIdentifierAction(R.id.menu_rate, 0)
        // With no package given, the store page is this app's own.
        assertEquals("market://details?id=com.evrarel.doload", nextStarted()!!.dataString)
        // Both rounds are logged, even the first two clicks that started nothing.
        assertEquals(listOf("侧栏_反馈", "侧栏_评分", "侧栏_反馈", "侧栏_评分"),
                RecordingAnalytics.events.map { it.first }.filter { it.startsWith("侧栏") })
    }

    @Test
    fun logEventAddsOnlyAStringOrIntParameterWithAName() {
        logEvent("e", "s", "text")
        logEvent("e", "i", 7)
        // A blank parameter name leaves the bundle empty.
        logEvent("e", " ", 7)
        // A Long value is not added; only String and Int values are.
        logEvent("e", "l", 7L)
        // The four calls give four events in call order.
        val (string, int, blank, long) = RecordingAnalytics.events.map { it.second }
        assertEquals("text", string.getString("s"))
        assertEquals(7, int.getInt("i"))
        assertTrue(blank.isEmpty && long.isEmpty)
    }
}
