/*
 * Lists the files in the status directory in a single-column RecyclerView, newest first, with
 * native ad rows mixed in, and lets the user play MP4s inline or copy any file into the app
 * directory. reloadFiles lists files on an IO thread, and showFiles then builds a fresh
 * DownloadAdapter on the main thread. The fragment reloads on creation and on every resume. The
 * play button goes through playVideo, which uses playingView so that only one row plays at a time.
 * The save button runs copyToDownloads, then saveCopy, then a snackbar and a file-downloaded
 * event.
 */
package com.evrarel.whatsappdownloader

import android.content.Intent
import android.graphics.Typeface
import android.media.MediaPlayer
import android.os.Build
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.VideoView

import com.evrarel.eventbus.EventDispatcher
import com.evrarel.utils.getApp
import com.evrarel.utils.isIntentResolvable
import com.evrarel.utils.showToast
import com.evrarel.whatsappdownloader.FolderFragment.FileDownloadedEvent
import com.evrarel.doload.R
import com.evrarel.graphics.drawables.LollipopDrawablesCompat
import com.evrarel.whatsappdownloader.helpers.NativeAdManager
import com.evrarel.whatsappdownloader.helpers.StoragePaths
import com.evrarel.whatsappdownloader.helpers.isMp4File
import com.evrarel.whatsappdownloader.helpers.logEvent

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import kotlinx.android.synthetic.main.fragment_download.view.*
import kotlinx.android.synthetic.main.fragment_download_item.view.*

import okio.Okio

import java.io.File

import kotlin.math.max

class DownloadFragment : BaseDownloadFragment() {
    private val tag = this.javaClass.name

    private var adapter: DownloadAdapter? = null

    /**
     * The item row whose VideoView is playing, or null when nothing plays; resetVideoItem clears
     * it.
     */
    private var playingView: View? = null

    /**
     * Puts a row back in its idle state: play icon, hidden and stopped player, and no current
     * playing row.
     */
    private fun resetVideoItem(itemView: View) {
        itemView.btnItemPlayVideo.setImageResource(R.drawable.btn_video)
        itemView.vvItemPlayer.visibility = View.GONE
        itemView.vvItemPlayer.stopPlayback()
        playingView = null
    }

    /**
     * Fits the video inside the thumbnail's box and keeps its aspect ratio, using integer
     * arithmetic. A 400x300 box with 1920x1080 video gives 400x225. A 300x400 box with 1080x1920
     * video takes the else branch and gives 225x400.
     */
    private fun adjustVideoSize(videoView: VideoView, parentView: View, player: MediaPlayer) {
        val videoWidth = player.videoWidth
        val videoHeight = player.videoHeight

        // Before the size is known both values are 0, and the divisions below would fail.
        if (videoWidth == 0 || videoHeight == 0 ) {
            return
        }

        var width = parentView.width
        val height = parentView.height
        val layoutParams = videoView.layoutParams

        if (1.0f * width / height < 1.0f * videoWidth / videoHeight) {
            layoutParams.height = width * videoHeight / videoWidth
        } else {
            layoutParams.height = height
            width = height * videoWidth / videoHeight
        }
        layoutParams.width = width

        videoView.layoutParams = layoutParams
    }

    private var cache: HashMap<Any, Any?>? = null

    /**
     * Toggles playback. Tapping a playing row stops it; otherwise any other playing row is stopped
     * first.
     */
    private fun playVideo(videoView: VideoView, itemView: View, file: File) {
        if (videoView.isPlaying) {
            resetVideoItem(itemView)
            return
        }

        if (playingView != null) {
            resetVideoItem(playingView!!)
        }

        itemView.btnItemPlayVideo.setImageResource(R.drawable.btn_stop)
        videoView.visibility = View.VISIBLE
        videoView.setOnPreparedListener {
            // A duration of zero or less means nothing playable, so the player stays visible but
            // does not start.
            if (it.duration <= 0) return@setOnPreparedListener
            adjustVideoSize(videoView, itemView.ivItemThumb, it)
            videoView.start()
        }
        videoView.setOnCompletionListener {
            resetVideoItem(itemView)
        }
        // Returning true marks the error as handled, so the row just resets.
        videoView.setOnErrorListener { _, _, _ ->
            resetVideoItem(itemView)
            true
        }
        videoView.setVideoPath(file.absolutePath)
        playingView = itemView
    }

    /**
     * Copies off the main thread and shows the snackbar on it. A false result shows nothing.
     */
    private fun copyToDownloads(file: File) {
        Observable.create<Boolean> {
            it.onNext(saveCopy(file))
            it.onComplete()
        }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe { saved ->
                    if (saved) showSavedSnackbar(file)
                }
    }

    /**
     * Called only on the main thread from reloadFiles. It replaces the adapter, so the next reload
     * compares against this list.
     */
    private fun showFiles(files: List<File>) {

        view?.clNoFiles?.visibility =
                if (files.isEmpty())
                    View.VISIBLE
                else
                    View.INVISIBLE

        adapter = DownloadAdapter(files)
        view?.rvDownload?.adapter = adapter
    }

    private fun showSavedSnackbar(file: File) {
        logEvent("下载内容", "类型", if (file.isMp4File()) 2 else 1)
        // If the fragment has no view by now, only the event is logged.
        val rootView = view ?: return
        val snackBar = Snackbar.make(rootView, R.string.saved_to_folder, Snackbar.LENGTH_SHORT)

        val snackbarTextId = android.support.design.R.id.snackbar_text
        val textView = snackBar.view.findViewById<TextView>(snackbarTextId)
        if (textView != null) {
            textView.gravity = Gravity.CENTER
            // textAlignment exists only from API 17; on older devices, gravity alone centres the
            // text.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                textView.textAlignment = View.TEXT_ALIGNMENT_CENTER
            }
            textView.typeface = Typeface.DEFAULT_BOLD
        }

        snackBar.show()
    }

    /**
     * Returns true when a copy exists afterwards. A file already present under the same name
     * counts as saved, and no event is posted for it.
     */
    private fun saveCopy(file: File): Boolean {
        if (!file.exists()) return false

        val copyFile = File(StoragePaths.getAppDir(), file.name)
        if (copyFile.exists()) return true

        try {
            copyFile.createNewFile()
            val sink = Okio.buffer(Okio.sink(copyFile))
            sink.use {
                Okio.source(file).use { source -> sink.writeAll(source) }
                sink.flush()
            }
        } catch (e: Exception) {
            // Removes a partial copy so that a later attempt is not skipped by the exists check.
            copyFile.delete()
            return false
        }

        // The event is posted only after a new copy has been written in full.
        EventDispatcher.getDispatcher().post("file-downloaded", FileDownloadedEvent(copyFile))

        return true
    }

    private fun openWhatsApp() {
        // This returns null when the package is not installed, which leads to the toast below.
        val intent: Intent? = getApp().packageManager.getLaunchIntentForPackage("com.whatsapp")
        logEvent("按钮_前往")
        if (intent == null || !intent.isIntentResolvable()) {
            showToast(R.string.whatsapp_unavailable)
            return
        }

        startActivity(intent)
    }

    /**
     * A missing or unreadable directory gives an empty list. Subdirectories are dropped, and files
     * are sorted by modification time, newest first.
     */
    private fun listDownloads(): List<File> {
        return StoragePaths.getStatusDir().listFiles()?.filter {
            !it.isDirectory
        }?.sortedWith(Comparator { o1, o2 ->
            o2.lastModified().compareTo(o1.lastModified())
        }) ?: listOf()
    }

    override fun reloadFiles() {
        // Without mounted storage, the current list stays as it is.
        if (!StoragePaths.isExternalStorageMounted()) return

        Observable.create<List<File>> {
            val files = listDownloads()
            val currFiles = adapter?.files

            // Only publish when the listing differs from what the adapter shows
            if (currFiles == null
                    || (currFiles.size != files.size
                            || currFiles.lastOrNull() != files.lastOrNull())) {
                it.onNext(files)
            }

            // When nothing is emitted, the stream completes without calling showFiles or logging
            // the page view.
            it.onComplete()

        }.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    showFiles(it)
                    trackEvent("下载器_PV", it.isNotEmpty())
                }
    }

    override fun clearCache() {
        cache?.clear()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_download, null)
        // A span count of 1 gives a single column.
        view.rvDownload.layoutManager = GridLayoutManager(view.getApp(), 1)
        view.rvDownload.addItemDecoration(DividerItemDecoration(activity, DividerItemDecoration.VERTICAL))
        view.btnGoNow.setOnClickListener {
            openWhatsApp()
        }
        // The list loads as soon as the view exists, and it loads again in onResume.
        reloadFiles()
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        clearCache()
    }

    override fun onResume() {
        super.onResume()
        reloadFiles()
    }

    /**
     * Holds a fixed file list. Adapter positions include ad rows, so positions and file indexes
     * differ after position 0.
     */
    inner class DownloadAdapter(val files: List<File>): RecyclerView.Adapter<DownloadViewHolder>() {

        private val adInterval = 5
        private val itemViewType = 1
        private var adViewType = 0

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DownloadViewHolder {
            if (viewType == adViewType) {
                val view = View.inflate(getApp(), R.layout.fragment_download_ad, null)
                return DownloadViewHolder(view)
            }

            val view =View.inflate(getApp(), R.layout.fragment_download_item, null)
            return DownloadViewHolder(view)
        }

        override fun getItemCount(): Int {
            // After the first file, one ad row per started block of adInterval - 1 files, e.g. 7
            // files give 7 + (5/4 + 1) = 9 rows; no files means no ad rows.
            return files.size + (if (files.isEmpty()) 0 else (files.size - 2) / (adInterval - 1) + 1)
        }

        // Position 1 and every adInterval-th position after it hold an ad
        override fun getItemViewType(position: Int): Int {
            // Ads sit at positions 1, 6, 11 and so on; position 0 is always a file.
            if (position == 1 || (position-1) % adInterval == 0) return adViewType
            return itemViewType
        }

        override fun onBindViewHolder(holder: DownloadViewHolder, position: Int) {
            if (holder.itemViewType == adViewType) {
                // Ad rows are registered under the fragment's class name, and file binding is
                // skipped for them.
                NativeAdManager.getInstance().registerAdView(tag, holder.itemView)
                return
            }

            // Map the adapter position to a file index by skipping the preceding ad rows
            val fixedIndex = position - ((position - 1) / adInterval + 1)
            // Kotlin integer division rounds toward zero. At position 0 the formula gives 0 -
            // ((-1)/5 + 1) = -1, so it is clamped to file 0. Position 2 gives 1, and position 7
            // gives 5.
            val safeIndex = max(0, fixedIndex)
            val file = files[safeIndex]
            val itemView = holder.itemView

            // The holder may be recycled from a row that was playing, so any playback is stopped
            // before rebinding.
            if (playingView != null) {
                resetVideoItem(playingView!!)
            }

            GlideApp.with(itemView.getApp())
                    .load(file)
                    .into(itemView.ivItemThumb)

            // Every row starts idle. Only MP4 files show the play button.
            itemView.vvItemPlayer.visibility = View.GONE
            itemView.btnItemPlayVideo.visibility =
                    if (file.isMp4File())
                        View.VISIBLE
                    else
                        View.GONE
            itemView.btnItemPlayVideo.setImageResource(R.drawable.btn_video)

            itemView.btnItemPlayVideo.setOnClickListener {
                playVideo(itemView.vvItemPlayer, holder.itemView, file)
            }

            LollipopDrawablesCompat.setBackground(itemView.btnItemDownload, R.drawable.ripple_background, null)
            itemView.btnItemDownload.setOnClickListener {
                copyToDownloads(file)
            }
        }

    }

}
