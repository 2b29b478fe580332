/*
 * Checks the status tab: its newest-first list of status files with ad rows mixed in, the empty
 * panel, the go-now button, inline video playback, saving into the app folder and analytics. Each
 * test seeds the status folder, starts MainActivity with storage granted, then reads or binds rows
 * of the rvDownload list. Row positions count the ad rows: an ad sits at row 1 and then at every
 * fifth row, as at 1, 6 and 11.
 */
package com.evrarel.whatsappdownloader

import android.content.Intent
import android.content.IntentFilter
import android.media.MediaPlayer
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import com.evrarel.doload.R
import com.evrarel.whatsappdownloader.helpers.StoragePaths
import kotlinx.android.synthetic.main.fragment_download_item.view.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

class DownloadFragmentTest : AppTest() {
    private lateinit var activity: MainActivity
    /**
     * Looked up on each use, so it follows the activity that start set.
     */
    private val list get() = activity.findViewById<RecyclerView>(R.id.rvDownload)

    private fun start(): RecyclerView {
        activity = startMain()
        return list
    }

    private fun isPlayMarked(row: View) = row.btnItemPlayVideo.visibility == View.VISIBLE

    /**
     * The resource id the button's drawable was created from tells the play and stop icons apart.
     */
    private fun iconOf(button: ImageButton) = shadowOf(button.drawable).createdFromResId

    @Test
    fun listsStatusesNewestFirstWithAdRowsAndPlayMarks() {
        // Files 0 and 5 (newest first) are videos.
        val files = (0 until 7).map { statusFile(if (it % 5 == 0) "f$it.mp4" else "f$it.jpg", age = it) }
        val list = start()
        assertEquals(files, (list.adapter as DownloadFragment.DownloadAdapter).files)
        // Seven files plus ads at 1 and 6 make nine rows.
        assertEquals(9, list.adapter!!.itemCount)
        assertEquals(listOf(1, 6), (0 until 9).filter { list.adapter!!.getItemViewType(it) == 0 })
        // Only file rows are bound; f0 sits at row 0 and f5 at row 7.
        assertEquals(listOf(0, 7), listOf(0, 2, 3, 4, 5, 7, 8).filter { isPlayMarked(row(list, it)) })
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.clNoFiles).visibility)

        // Three older files make ten: the oldest takes the last row, after the ads at 1, 6 and 11.
        (7 until 10).forEach { statusFile("f$it.jpg", age = it) }
        // Calling onResume by hand makes each fragment reload its folder.
        activity.supportFragmentManager.fragments.forEach { it.onResume() }
        idle()
        assertEquals(13, list.adapter!!.itemCount)
        assertEquals(listOf(1, 6, 11), (0 until 13).filter { list.adapter!!.getItemViewType(it) == 0 })
    }

    @Test
    fun emptyFolderShowsTheNoFilesPanelAndStaysEmptyOnResume() {
        start()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.clNoFiles).visibility)
        activity.supportFragmentManager.fragments.forEach { it.onResume() }
        idle()
        // Resuming an empty folder keeps zero rows, so no ad row appears without files.
        assertEquals(0, list.adapter!!.itemCount)
    }

    @Test
    fun goNowOpensWhatsAppOnlyWhenInstalled() {
        start()
        activity.findViewById<View>(R.id.btnGoNow).performClick()
        assertEquals(app.getString(R.string.whatsapp_unavailable), ShadowToast.getTextOfLatestToast())
        // A launcher activity under com.whatsapp now resolves the launch intent.
        install("com.whatsapp", IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        activity.findViewById<View>(R.id.btnGoNow).performClick()
        assertEquals("com.whatsapp", shadowOf(activity).nextStartedActivity.component!!.packageName)
    }

    @Test
    fun playsOneVideoRowAtATime() {
        statusFile("a.mp4", age = 1)
        val video = statusFile("b.mp4", age = 2)
        val list = start()
        val first = row(list, 0)
        // b.mp4 is older, so it sits at row 2 after the ad at row 1.
        val second = row(list, 2)
        first.btnItemPlayVideo.performClick()
        assertEquals(View.VISIBLE, first.vvItemPlayer.visibility)
        assertEquals(R.drawable.btn_stop, iconOf(first.btnItemPlayVideo))
        // The video fits into the thumbnail's area and keeps its shape.
        first.ivItemThumb.layout(0, 0, 400, 300)
        fun prepared(w: Int, h: Int): Pair<Int, Int> {
            shadowOf(first.vvItemPlayer).onPreparedListener.onPrepared(object : MediaPlayer() {
                override fun getVideoWidth() = w
                override fun getVideoHeight() = h
                override fun getDuration() = 1000
            })
            return first.vvItemPlayer.layoutParams.let { it.width to it.height }
        }
        // 1920 by 1080 is wider than 4:3, so width is capped: 400 wide and 400 × 1080 / 1920 = 225
        // high.
        assertEquals(400 to 225, prepared(1920, 1080))
        // 1080 by 1920 is taller, so height is capped: 300 high and 300 × 1080 / 1920 = 168.75,
        // cut to 168 wide.
        assertEquals(168 to 300, prepared(1080, 1920))
        // Started first, so the next tap acts on a running video and stops it.
        first.vvItemPlayer.start()
        first.btnItemPlayVideo.performClick()
        assertEquals(View.GONE, first.vvItemPlayer.visibility)
        assertEquals(R.drawable.btn_video, iconOf(first.btnItemPlayVideo))

        first.btnItemPlayVideo.performClick()
        // Starting the second row stops the first one.
        second.btnItemPlayVideo.performClick()
        assertEquals(View.GONE, first.vvItemPlayer.visibility)
        assertEquals(video.absolutePath, shadowOf(second.vvItemPlayer).videoPath)
        row(list, 0)
        assertEquals(R.drawable.btn_video, iconOf(second.btnItemPlayVideo))
    }

    @Test
    fun saveCopiesIntoTheAppFolderOnceAndTheSavedTabGainsIt() {
        val status = statusFile("s.jpg")
        val list = start()
        // Row 0 is the only file row; a single file gets one ad row after it.
        row(list, 0).btnItemDownload.performClick()
        idle()
        val copy = File(StoragePaths.getAppDir(), "s.jpg")
        assertEquals("s.jpg", copy.readText())
        assertEquals(app.getString(R.string.saved_to_folder),
                activity.findViewById<TextView>(android.support.design.R.id.snackbar_text).text.toString())
        // The saved tab picks up the copy without a restart.
        assertEquals(1, activity.findViewById<RecyclerView>(R.id.rvFolder).adapter!!.itemCount)
        assertEquals("下载内容", RecordingAnalytics.events.last().first)

        status.writeText("changed")
        row(list, 0).btnItemDownload.performClick()
        idle()
        // The second save leaves the existing copy untouched, so it still holds the original text.
        assertEquals("s.jpg", copy.readText())
    }

    @Test
    fun failedCopiesLeaveNothingBehind() {
        val gone = statusFile("gone.jpg")
        // Age 1 puts it at row 2, behind the ad at row 1.
        val unreadable = statusFile("unreadable.jpg", age = 1)
        val list = start()
        gone.delete()
        // A folder in place of the file makes the copy fail after its target was created.
        unreadable.delete()
        unreadable.mkdir()
        row(list, 0).btnItemDownload.performClick()
        row(list, 2).btnItemDownload.performClick()
        idle()
        // Neither a vanished source nor a failed copy leaves a file in the app folder.
        assertEquals(listOf<File>(), StoragePaths.getAppDir().listFiles()!!.toList())
        assertEquals(0, activity.findViewById<RecyclerView>(R.id.rvFolder).adapter!!.itemCount)
        // Nothing was saved: no "saved" message and no download event.
        assertNull(activity.findViewById<TextView>(android.support.design.R.id.snackbar_text))
        assertTrue(RecordingAnalytics.events.none { it.first == "下载内容" })
    }

    @Test
    fun adRowsShowTheAdOfEachFormat() {
        statusFile("a.jpg")
        @Suppress("UNCHECKED_CAST")
        val adapter = start().adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // A bare ad holder of view type 0 is bound twice at position 1.
        val holder = adapter.createViewHolder(list, 0)
        val titles = (1..2).map {
            adapter.bindViewHolder(holder, 1)
            // Hidden until an ad has loaded, so a failed load leaves it hidden.
            assertEquals(View.GONE, holder.itemView.visibility)
            idle()
            // The row shows once an ad has loaded during idle.
            assertEquals(View.VISIBLE, holder.itemView.visibility)
            val shown = listOf(R.id.nativeInstallAppView, R.id.nativeContentView)
                    .map { id -> holder.itemView.findViewById<View>(id) }.single { ad -> ad.visibility == View.VISIBLE }
            shown.findViewById<TextView>(R.id.tvAdTitle).text.toString()
        }
        // The two bindings show one ad of each format, in either order.
        assertEquals(setOf("Test ad: app install", "Test ad: content"), titles.toSet())
    }

    @Test
    fun pageViewIsLoggedOncePerFragment() {
        start()
        statusFile("a.jpg")
        activity.supportFragmentManager.fragments.forEach { it.onResume() }
        idle()
        // One file plus its ad row.
        assertEquals(2, list.adapter!!.itemCount)
        // The page-view event is logged once, even though the fragments resumed again.
        assertEquals(1, RecordingAnalytics.events.count { it.first == "下载器_PV" })
    }
}
