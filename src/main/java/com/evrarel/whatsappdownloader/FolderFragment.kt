/*
 * Shows the files in the app's download folder as a two-column staggered grid, newest first, with
 * native ad rows mixed in. reloadFiles lists the folder on an IO thread at each resume and passes
 * a changed result to refreshList on the main thread. The bus handlers for downloaded and deleted
 * files build an edited copy of the list and go through the same refreshList. FolderAdapter owns
 * the one file list, and its ad layout maps grid positions to file indexes, so getItemCount,
 * getItemViewType and onBindViewHolder must agree. The fragment joins the event bus in onCreate
 * and leaves it in onDestroy.
 */
package com.evrarel.whatsappdownloader

import android.content.Intent
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v4.content.ContextCompat
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.evrarel.appcontext.ParamStore
import com.evrarel.event.BaseAdHelper
import com.evrarel.eventbus.EventDispatcher
import com.evrarel.utils.getApp
import com.evrarel.doload.R
import com.evrarel.whatsappdownloader.helpers.NativeAdManager
import com.evrarel.whatsappdownloader.helpers.StoragePaths
import com.evrarel.whatsappdownloader.helpers.isMp4File
import com.evrarel.whatsappdownloader.helpers.logEvent
import com.hwangjr.rxbus.annotation.Subscribe
import com.hwangjr.rxbus.annotation.Tag
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File
import kotlin.math.max

class FolderFragment : BaseDownloadFragment() {

	/**
	 * Key under which ad rows of this screen are registered with NativeAdManager.
	 */
	private val mAdPageName = FolderFragment::class.java.name
	private val adapter = FolderAdapter(ArrayList())

	override fun reloadFiles() {
		// Without mounted storage the list is left as it is, with no refresh and no tracking
		// event.
		if (!StoragePaths.isExternalStorageMounted()) return

		// Copied here on the main thread, where setFiles changes the list.
		val preFiles = adapter.files.toList()
		Observable.create<List<File>> { emitter ->
			val files = loadFiles()
			// Only the size and the last entry are compared, and the last entry is the oldest
			// file. If that check finds no change, nothing is emitted, so neither refreshList nor
			// trackEvent runs.
			if (preFiles.size != files.size || preFiles.lastOrNull() != files.lastOrNull()) {
				emitter.onNext(files)
			}

			emitter.onComplete()
		}
		.subscribeOn(Schedulers.io())
		.observeOn(AndroidSchedulers.mainThread())
		.subscribe {
			refreshList(it)
			// The second argument tells whether the folder holds any files.
			trackEvent("\u6587\u4ef6\u5939_PV", it.isNotEmpty())
		}
	}

	private fun addDividers(recyclerView: RecyclerView, orientation: Int) {
		val itemDecoration = DividerItemDecoration(activity, orientation)
		val drawable = ContextCompat.getDrawable(getApp(), R.drawable.list_divider_folder)
		// The !! throws if the divider drawable cannot be loaded.
		itemDecoration.setDrawable(drawable!!)
		recyclerView.addItemDecoration(itemDecoration)
	}

	private fun openImageDetail(file: File) {
		val position = adapter.files.indexOf(file)
		// indexOf gives -1 for a file that is no longer in the list, for example one removed after
		// its row was bound.
		if (position < 0) return

		if (adapter.files.size <= position) return

		// The event records 2 for an mp4 and 1 for any other file.
		val type = if (file.isMp4File()) 2 else 1
		logEvent("\u70b9\u51fb\u5185\u5bb9", "\u7c7b\u578b", type)
		ParamStore.instance.put(ImageDetailActivity.DATA_KEY, adapter.files).put(ImageDetailActivity.INDEX_KEY, position)

		val intent = Intent(getApp(), ImageDetailActivity::class.java)
		startActivity(intent)
	}

	private fun refreshList(files: List<File>) {

		val clNoDownloadFiles = view?.findViewById<ConstraintLayout>(R.id.clNoDownloadFiles)
		// The empty-folder panel is looked up through view?., so a refresh that arrives with no
		// view only updates the adapter.
		clNoDownloadFiles?.visibility = if (files.isEmpty()) View.VISIBLE else View.INVISIBLE

		adapter.setFiles(files)
	}

	private fun loadFiles(): List<File> {
		// A null listFiles result, for example when the folder cannot be read, becomes an empty
		// list. Subfolders are dropped.
		return StoragePaths.getAppDir().listFiles()
				?.filter { !it.isDirectory }
				?.sortedWith(FileDateComparator())
				?: ArrayList()
	}

	private inner class FolderAdapter(val files: MutableList<File>): RecyclerView.Adapter<DownloadViewHolder>() {

		private var adViewType = 0
		private val adStartPosition = 4
		private val adInterval = 11
		private val fileViewType = 1

		override fun getItemViewType(position: Int): Int {
			// Position 4 is an ad, then every 11th position after it (15, 26, ...). For positions
			// 0 to 3 the remainder is negative and never 0, so they stay file rows.
			return if (position == adStartPosition || (position - adStartPosition) % adInterval == 0) adViewType else fileViewType
		}

		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DownloadViewHolder {
			val inflater = LayoutInflater.from(getApp())
			return if (viewType == adViewType) {
				val view = inflater.inflate(R.layout.fragment_download_ad, parent, false)
				DownloadViewHolder(view)
			} else {
				val view = inflater.inflate(R.layout.fragment_folder_item, parent, false)
				DownloadViewHolder(view)
			}
		}

		override fun onBindViewHolder(holder: DownloadViewHolder, position: Int) {
			val itemViewType = holder.itemViewType
			if (itemViewType == adViewType) {
				val layoutParams = holder.itemView.layoutParams as StaggeredGridLayoutManager.LayoutParams
				// Ad rows span both columns of the staggered grid.
				layoutParams.isFullSpan = true
				NativeAdManager.getInstance().registerAdView(mAdPageName, holder.itemView)
				return
			}

			// Maps a grid position back to a file index by subtracting the ads above it. Position
			// 16 has ads at 4 and 15, so i = 16 - 1 - 1 = 14. Position 3 gives 3 - 0 - 0 = 3,
			// since -1 / 11 is 0 in integer division.
			val i = position - (if (position <= adStartPosition) 0 else 1) - (position - adStartPosition) / adInterval
			val file = files[max(0, i)]
			// 缩略图
			val itemView = holder.itemView
			GlideApp.with(itemView.getApp()).load(file)
					.into(itemView.findViewById<ImageView>(R.id.ivFolderItemThumb))
			// 播放标示
			itemView.findViewById<ImageView>(R.id.btnFolderItemPlay).visibility = if (file.isMp4File()) View.VISIBLE else View.GONE

			itemView.setOnClickListener {
				openImageDetail(file)
			}
		}

		fun setFiles(newFiles: List<File>) {
			// files is cleared before addAll, so callers must pass a copy. Passing adapter.files
			// itself would leave the list empty, which is why the bus handlers call toMutableList
			// first.
			files.clear()
			files.addAll(newFiles)
			notifyDataSetChanged()
		}

		/**
		 * Adds one ad row once there are at least 4 files, plus one more for every further 10
		 * files. With 4 files the count is 5 and the ad comes last. With 15 files the count is 17.
		 */
		override fun getItemCount(): Int = files.size +
				(if (files.size < adStartPosition) 0
				else (files.size - adStartPosition) / (adInterval - 1) + 1)
	}

	/* BEGIN - 事件 */

	class FileDownloadedEvent(val file: File): BaseAdHelper.FileEvent
	class FileDeletedEvent(val file: File): BaseAdHelper.FileEvent

	class FileDateComparator : Comparator<File> {
		/**
		 * o2 is compared first, so files are sorted by descending lastModified, newest first.
		 */
		override fun compare(o1: File, o2: File): Int = compareValues(o2.lastModified(), o1.lastModified())
	}

	@Subscribe(tags = [Tag("file-deleted")])
	fun fileDeleted(event: FileDeletedEvent) {
		val position = adapter.files.indexOf(event.file)
		if (position >= 0) {
			val files = adapter.files.toMutableList()
			files.removeAt(position)
			refreshList(files)
		}
	}

	@Subscribe(tags = [Tag("file-downloaded")])
	fun fileDownloaded(event: FileDownloadedEvent) {
		if (!event.file.exists()) return
		if (adapter.files.contains(event.file)) return

		val files = adapter.files.toMutableList()
		// Inserting at index 0 keeps the newest-first order of loadFiles.
		files.add(0, event.file)

		refreshList(files)
	}

	/* End - 事件 */

	/* BEGIN - 生命周期相关 */

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Registration lasts until onDestroy, so bus events can arrive while the view is gone.
		EventDispatcher.getDispatcher().register(this)
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		val view = inflater.inflate(R.layout.fragment_folder, null)
		val rvFolder = view.findViewById<RecyclerView>(R.id.rvFolder)
		// Two vertical columns, and ad rows override this with full span.
		val lm = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
		rvFolder.layoutManager = lm
		rvFolder.adapter = adapter
		addDividers(rvFolder, DividerItemDecoration.HORIZONTAL)
		addDividers(rvFolder, DividerItemDecoration.VERTICAL)

		return view
	}

	override fun onDestroy() {
		super.onDestroy()
		EventDispatcher.getDispatcher().unregister(this)
	}

	override fun onDestroyView() {
		super.onDestroyView()
	}

	override fun onResume() {
		super.onResume()
		// The folder is reread on every resume to pick up files changed while the fragment was
		// away.
		reloadFiles()
	}

	/* End - 生命周期相关 */
}
