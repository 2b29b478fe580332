/*
 * Shared fixture for the app's Robolectric tests. Every test gets a wiped storage root, a fresh
 * FileProvider cache, empty analytics records and an RxJava error trap that fails the test
 * afterwards. Helpers create dated files in the status or app folder, start MainActivity with or
 * without the storage grant, pump the main looper, fake installed apps and bind single rows. The
 * shadow records logEvent calls in place of Firebase Analytics, so tests read event names and
 * bundles from a plain list.
 */
package com.evrarel.whatsappdownloader

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Environment
import android.os.Looper
import android.support.v4.content.FileProvider
import android.support.v7.widget.RecyclerView
import android.view.View
import com.evrarel.whatsappdownloader.helpers.StoragePaths
import com.google.firebase.analytics.FirebaseAnalytics
import io.reactivex.plugins.RxJavaPlugins
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowEnvironment
import java.io.File
import java.nio.file.Files

/** Records what the app hands to Firebase Analytics. */
@Implements(FirebaseAnalytics::class)
class RecordingAnalytics {
    @Implementation
    fun logEvent(name: String, params: Bundle) {
        // The list lives in the companion, so all instances share it; freshDevice clears it before
        // each test.
        events.add(name to params)
    }

    companion object {
        val events = mutableListOf<Pair<String, Bundle>>()
    }
}

/** The device the tests share: storage, installed apps, the app's start and the main looper. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingAnalytics::class])
abstract class AppTest {
    val app get() = RuntimeEnvironment.getApplication()
    private var crash: Throwable? = null

    @Before
    fun freshDevice() {
        // StoragePaths reads the storage root once per process, so every test uses the same root.
        storage.deleteRecursively()
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath())
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // Each test is a new process: FileProvider must not keep the folders of an earlier test's app.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        RecordingAnalytics.events.clear()
        crash = null
        // Errors that no subscriber handled land here instead of crashing the run, and noCrash
        // rethrows the latest one after the test.
        RxJavaPlugins.setErrorHandler { crash = it }
    }

    /** An error that no subscriber handled would crash the app. */
    @After
    fun noCrash() {
        crash?.let { throw it }
    }

    /** A file of the status folder (or of another folder), [age] seconds old. */
    fun statusFile(name: String, age: Int = 0, dir: File = StoragePaths.getStatusDir()): File {
        dir.mkdirs()
        return File(dir, name).apply {
            // The content is the name itself, so a copy can be checked by reading it back.
            writeText(name)
            // Age 0 is the newest and age 3 is three seconds older, which fixes the newest-first
            // order.
            setLastModified(System.currentTimeMillis() - age * 1000L)
        }
    }

    fun savedFile(name: String, age: Int = 0) = statusFile(name, age, StoragePaths.getAppDir())

    fun startMain(grant: Boolean = true): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Whatever the launch itself started is discarded, so nextStarted sees only what the test
        // triggers.
        shadowOf(app).clearNextStartedActivities()
        if (grant) answerPermission(activity, PackageManager.PERMISSION_GRANTED)
        idle()
        return activity
    }

    fun answerPermission(activity: MainActivity, result: Int) {
        val permission = Manifest.permission.WRITE_EXTERNAL_STORAGE
        // A grant is also recorded on the shadow, so later permission checks agree with the
        // answer.
        if (result == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(permission)
        activity.onRequestPermissionsResult(10, arrayOf(permission), intArrayOf(result))
    }

    /** Runs the main looper until the background work it waits for has come back. */
    fun idle() {
        // 25 rounds of 10 ms give background threads about a quarter second to post back.
        repeat(25) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /** Installs an app whose activity answers [filter]. */
    fun install(packageName: String, filter: IntentFilter) {
        val component = ComponentName(packageName, "$packageName.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(component)
        shadowOf(app.packageManager).addIntentFilterForActivity(component, filter)
    }

    fun nextStarted(): Intent? = shadowOf(app).nextStartedActivity

    /** The row view at [position], bound by the list's own adapter. */
    fun row(list: RecyclerView, position: Int): View {
        @Suppress("UNCHECKED_CAST")
        val adapter = list.adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>
        // A new holder is created and bound on each call, so rows outside the visible area work
        // and no layout pass is needed.
        val holder = adapter.createViewHolder(list, adapter.getItemViewType(position))
        adapter.bindViewHolder(holder, position)
        return holder.itemView
    }

    companion object {
        /**
         * Created once per JVM; freshDevice empties it before each test.
         */
        val storage: File = Files.createTempDirectory("storage").toFile()
    }
}
