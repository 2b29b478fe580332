/*
 * Checks the saved tab and the detail pager it opens. It covers listing the app folder newest
 * first in two columns with ads, following file events, playing and sharing through the
 * FileProvider, and deleting from the pager. Tests seed the app folder, start MainActivity, tap a
 * row of rvFolder and build ImageDetailActivity from the intent that tap started. An ad sits at
 * row 4 and then at every eleventh row, as at 4, 15 and 26.
 */
package com.evrarel.whatsappdownloader

import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.view.View
import com.evrarel.appcontext.ParamStore
import com.evrarel.doload.R
import com.evrarel.eventbus.EventDispatcher
import com.evrarel.whatsappdownloader.helpers.ShareHelper
import kotlinx.android.synthetic.main.activity_detail.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import java.io.File

class SavedFilesTest : AppTest() {
    private lateinit var main: MainActivity
    private val list get() = main.findViewById<RecyclerView>(R.id.rvFolder)

    /** Opens the saved tab's row at [position] as a user taps it, and returns the pager it opens. */
    private fun openDetail(position: Int): ImageDetailActivity {
        // The tap only records the started intent, so the detail activity is built from it by
        // hand.
        row(list, position).performClick()
        val intent = nextStarted()!!
        assertEquals(ImageDetailActivity::class.java.name, intent.component!!.className)
        return Robolectric.buildActivity(ImageDetailActivity::class.java, intent).setup().get()
    }

    private fun sentIntent() = nextStarted()!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!

    @Test
    fun savedTabListsTheAppFolderNewestFirstInTwoColumnsWithAdRows() {
        val files = (0 until 16).map { savedFile("s$it.jpg", age = it) }
        main = startMain()
        assertEquals(2, (list.layoutManager as StaggeredGridLayoutManager).spanCount)
        // Sixteen files give s0 to s3 in rows 0 to 3, an ad at row 4, s4 to s13 in rows 5 to 14,
        // an ad at row 15, and s14 and s15 in rows 16 and 17.
        assertEquals(18, list.adapter!!.itemCount)
        assertEquals(listOf(4, 15), (0 until 18).filter { list.adapter!!.getItemViewType(it) == 0 })
        val detail = openDetail(16)
        // Row 16 holds files[14], and the pager opens on that same file.
        assertEquals(files[14], detail.run { files[vgDetail.currentItem] })
        assertTrue(ParamStore.instance.params.isEmpty())

        // Nine older files make 25: the oldest takes the last row, after the ads at 4, 15 and 26.
        (16 until 25).forEach { savedFile("s$it.jpg", age = it) }
        main.supportFragmentManager.fragments.forEach { it.onResume() }
        idle()
        assertEquals(28, list.adapter!!.itemCount)
        assertEquals(listOf(4, 15, 26), (0 until 28).filter { list.adapter!!.getItemViewType(it) == 0 })
    }

    @Test
    fun savedTabFollowsEventsAndShowsTheEmptyPanel() {
        main = startMain()
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.clNoDownloadFiles).visibility)
        val file = savedFile("new.jpg")
        // The tab adds a file posted as downloaded without a reload, and removes it again on a
        // delete event.
        EventDispatcher.getDispatcher().post("file-downloaded", FolderFragment.FileDownloadedEvent(file))
        idle()
        assertEquals(1, list.adapter!!.itemCount)
        assertEquals(View.INVISIBLE, main.findViewById<View>(R.id.clNoDownloadFiles).visibility)
        EventDispatcher.getDispatcher().post("file-deleted", FolderFragment.FileDeletedEvent(file))
        idle()
        assertEquals(0, list.adapter!!.itemCount)
    }

    @Test
    fun videoPagePlaysThroughTheFileProvider() {
        savedFile("a.jpg", age = 0)
        savedFile("clip.mp4", age = 1)
        main = startMain()
        // Row 1 is clip.mp4: a.jpg is newer, and the first ad sits at row 4.
        val detail = openDetail(1)
        install("player.app", IntentFilter(Intent.ACTION_VIEW).apply { addDataScheme("content"); addDataType("video/mp4") })
        // The pager also holds neighbour pages; only the video page shows its play button.
        val playButtons = (0 until detail.vgDetail.childCount).map { detail.vgDetail.getChildAt(it).findViewById<View>(R.id.btnPlayVideo) }
        playButtons.single { it.visibility == View.VISIBLE }.performClick()
        val view = nextStarted()!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("video/mp4", view.type)
        // The player gets a content URI from the app's FileProvider, not a file path.
        assertEquals("com.evrarel.doload.FileProvider", view.data!!.authority)
    }

    @Test
    fun shareSendsTheCurrentFileWithTheTypeOfItsName() {
        savedFile("a.jpg")
        main = startMain()
        openDetail(0).btnShareImage.performClick()
        val send = sentIntent()
        // The type follows the extension, so jpg gives image/jpg.
        assertEquals("image/jpg", send.type)
        assertEquals("a.jpg", send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!.lastPathSegment)
        // Called directly, the helper picks video/mp4 for an .mp4 name.
        ShareHelper.shareFile(app, savedFile("clip.mp4").path)
        assertEquals("video/mp4", sentIntent().type)
    }

    @Test
    fun deleteRemovesTheCurrentFileAndTheLastClosesTheScreen() {
        val files = (0 until 3).map { savedFile("d$it.jpg", age = it) }
        main = startMain()
        // Row 1 is d1, opened at pager position 1.
        val detail = openDetail(1)
        detail.btnDeleteImage.performClick()
        assertEquals(View.VISIBLE, detail.vClickCover.visibility)
        // Tapping the cover dismisses the prompt without deleting anything.
        detail.vClickCover.performClick()
        assertEquals(View.GONE, detail.vClickCover.visibility)
        detail.btnDeleteImage.performClick()
        detail.btnDeleteCancel.performClick()
        assertTrue(files[1].exists())

        detail.btnDeleteImage.performClick()
        detail.btnDeleteOK.performClick()
        // Deleting d1 moves the pager to position 0 and leaves two pages.
        assertFalse(files[1].exists())
        assertEquals(0, detail.vgDetail.currentItem)
        assertEquals(2, detail.vgDetail.adapter!!.count)
        idle()
        // The saved tab drops the row once the looper has run.
        assertEquals(2, list.adapter!!.itemCount)
        // The confirm button deletes the current page again without the prompt being reopened.
        detail.btnDeleteOK.performClick()
        assertFalse(files[0].exists())
        assertEquals(0, detail.vgDetail.currentItem)
        assertFalse(detail.isFinishing)
        // Deleting the last file finishes the screen.
        detail.btnDeleteOK.performClick()
        assertTrue(detail.isFinishing)
        idle()
        assertEquals(0, list.adapter!!.itemCount)
    }
}
