/*
 * Shows a swipeable pager of files handed over through ParamStore, with buttons to share or delete
 * the current file and a play button on MP4 files. onCreate takes the list and start index out of
 * the store, then binds a PhotoPagerAdapter whose pages come from five pre-inflated views.
 * Deleting goes through a slide-up confirm panel. On confirm, the file is removed from disk and
 * from files, the adapter is refreshed, and a file-deleted event is posted for subscribers.
 */
package com.evrarel.whatsappdownloader

import android.content.Intent
import android.os.Bundle
import android.support.v4.content.FileProvider
import android.support.v4.view.PagerAdapter
import android.support.v4.view.ViewCompat
import android.support.v7.app.AppCompatActivity
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import com.evrarel.appcontext.ParamStore
import com.evrarel.doload.R
import com.evrarel.eventbus.EventDispatcher
import com.evrarel.graphics.drawables.LollipopDrawablesCompat
import com.evrarel.utils.dpToPx
import com.evrarel.utils.getApp
import com.evrarel.utils.isIntentResolvable
import com.evrarel.whatsappdownloader.helpers.ShareHelper
import com.evrarel.whatsappdownloader.helpers.isMp4File
import com.evrarel.whatsappdownloader.helpers.logEvent
import kotlinx.android.synthetic.main.activity_detail.*
import kotlinx.android.synthetic.main.activity_detail_item.view.*
import java.io.File

class ImageDetailActivity : AppCompatActivity() {
    private val files = arrayListOf<File>()
    /**
     * Page views are reused by position modulo their count instead of inflating one view per page.
     */
    private val views = arrayListOf<View>()
    private var pagerAdapter: PhotoPagerAdapter? = null

    private inner class PhotoPagerAdapter : PagerAdapter() {
        override fun getCount(): Int = files.size

        /**
         * POSITION_NONE makes ViewPager drop and rebuild every page on notifyDataSetChanged, so a
         * deleted file's page does not stay on screen.
         */
        override fun getItemPosition(`object`: Any): Int = PagerAdapter.POSITION_NONE

        override fun isViewFromObject(view: View, `object`: Any): Boolean = view == `object`

        private fun launchViewer(file: File) {
            val viewIntent = Intent(Intent.ACTION_VIEW)
            // The authority is the package name plus .FileProvider, which must match the authority
            // the FileProvider is declared with.
            val authority = "${getApp().packageName}.FileProvider"
            val fileUri = FileProvider.getUriForFile(getApp(), authority, file)
            viewIntent.setDataAndType(fileUri, "video/mp4")
            viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
            // NEW_TASK is needed because the viewer is started from the application context, not
            // from this activity.
            viewIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Starts only if some activity can handle the intent; otherwise the tap does nothing.
            if (viewIntent.isIntentResolvable()) getApp().startActivity(viewIntent)
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(`object` as View)
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            // For example, with five views, position 7 reuses views[2].
            val view = views[position % views.size]
            val file = files[position]
            GlideApp.with(view.getApp()).load(file).into(view.ivDetailItem)
            view.btnPlayVideo.visibility = if (file.isMp4File()) View.VISIBLE else View.GONE
            view.btnPlayVideo.setOnClickListener {
                launchViewer(file)
            }
            container.addView(view)

            return view
        }
    }

    private fun getCurrentFile(): File? {
        return try {
            // An out-of-range currentItem, such as on an empty list, is caught and gives null.
            files[vgDetail.currentItem]
        } catch (e: Exception) {
            return null
        }
    }

    private fun shareCurrentFile() {
        val file = getCurrentFile() ?: return
        ShareHelper.shareFile(getApp(), file.absolutePath)
        logEvent("预览_分享")
    }

    private fun showDeleteConfirm() {
        vClickCover.visibility = View.VISIBLE
        // Puts the panel one full height down, so the 300 ms animation slides it up into view.
        llAskDelete.translationY = llAskDelete.height.toFloat()
        llAskDelete.visibility = View.VISIBLE
        ViewCompat.animate(llAskDelete)
                .translationY(0f).setDuration(300).start()

    }

    private fun deleteCurrentFile() {
        try {
            val file = getCurrentFile() ?: return
            // The index is read before removal because the list shrinks and it picks the page to
            // show next.
            val pagerIndex = vgDetail.currentItem
            file.delete()
            files.removeAt(pagerIndex)
            pagerAdapter?.notifyDataSetChanged()
            logEvent("预览_删除")
            EventDispatcher.getDispatcher().post("file-deleted", FolderFragment.FileDeletedEvent(file))
            // After deleting page 3 the pager shows page 2. Deleting page 0 keeps index 0, which
            // now holds the next file, or closes the screen if none are left.
            if (pagerIndex > 0)
                vgDetail.setCurrentItem(pagerIndex-1, true)
            else if (files.isEmpty()) finish()
        } catch (e: Exception) {
        }
        // Runs after a delete succeeds or throws, but not when there is no current file, since
        // that path returns early.
        hideDeleteConfirm()
    }

    private fun hideDeleteConfirm() {
        // The cover hides at once while the panel slides down over 300 ms.
        vClickCover.visibility = View.GONE
        ViewCompat.animate(llAskDelete)
                .translationY(llAskDelete.height.toFloat()).setDuration(300).start()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.title = getApp().getString(R.string.details)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        repeat(5) {
            val view = View.inflate(getApp(), R.layout.activity_detail_item, null)
            views.add(view)
        }
        // remove reads and clears each entry, so the list is not kept in the shared store. A
        // missing or wrongly typed value becomes null.
        val fileList = ParamStore.instance.params.remove(DATA_KEY) as? List<File>
        fileList?.also { files.addAll(it) }
        // The start index defaults to 0 when it is absent.
        val index = ParamStore.instance.params.remove(INDEX_KEY) as? Int ?: 0
        // Set before vgDetail and the buttons are used, since those views are looked up in this
        // layout.
        setContentView(R.layout.activity_detail)
        pagerAdapter = PhotoPagerAdapter()
        vgDetail.adapter = pagerAdapter
        vgDetail.pageMargin = 16.dpToPx()
        vgDetail.setCurrentItem(index, false)
        // With no files to show, the screen closes right after setup.
        if(files.isEmpty()) finish()
        btnShareImage.setOnClickListener { shareCurrentFile() }
        LollipopDrawablesCompat.setBackground(btnShareImage, R.drawable.ripple_background, null)
        btnDeleteImage.setOnClickListener { showDeleteConfirm() }
        LollipopDrawablesCompat.setBackground(btnDeleteImage, R.drawable.ripple_background, null)
        LollipopDrawablesCompat.setBackground(btnDeleteOK, R.drawable.ripple_background, null)
        LollipopDrawablesCompat.setBackground(btnDeleteCancel, R.drawable.ripple_background, null)
        btnDeleteOK.setOnClickListener { deleteCurrentFile() }
        btnDeleteCancel.setOnClickListener{ hideDeleteConfirm() }
        vClickCover.setOnClickListener { hideDeleteConfirm() }
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // The action bar's up arrow closes this screen.
        if(item?.itemId == android.R.id.home) {
            finish()
            return true
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Callers put the file list and start index into ParamStore under these keys before launching
     * this activity.
     */
    companion object IntentKeys {
        val DATA_KEY = ImageDetailActivity::class.java.name + ".data"
        val INDEX_KEY = ImageDetailActivity::class.java.name + ".index"
    }
}
