/*
 * Shared helpers for the Robolectric tests: they launch HomeActivity, drive the main and refresher
 * loopers by hand, and fake DownloadManager entries through Robolectric's shadow requests. A fake
 * download is a DownloadManager.Request whose shadow holds status and byte counts; moveTo changes
 * them, and pollDownloads makes the refresher read them and delivers what it posts.
 * RecordingListener can replace the activity as the refresher's listener to capture calls in
 * order.
 */
package tv.vhx

import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubs.ContentApi
import tv.vhx.home.HomeActivity
import tv.vhx.util.download.state.DownloadState
import tv.vhx.util.download.state.DownloadStateRefresher.DownloadStateListener
import tv.vhx.util.download.state.DownloadStateRefresher

/** Starts HomeActivity as the launcher, or a link, would; the content API stand-in runs. */
fun launchHome(link: String? = null): ActivityController<HomeActivity> {
    val app = RuntimeEnvironment.getApplication()
    // Started before the activity so the first fetch finds a server; later calls return at once,
    // so a test may launch several times.
    ContentApi.start(app.getString(R.string.content_api))
    val intent = if (link == null) {
        Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
    } else {
        Intent(Intent.ACTION_VIEW, Uri.parse(link))
    }
    // setup() runs create, start, postCreate, resume and visible, so the Branch session of onStart
    // has already begun.
    return Robolectric.buildActivity(HomeActivity::class.java, intent.setClass(app, HomeActivity::class.java)).setup()
}

/** Runs the main looper until the loading dialog is gone and the fetched screens are open. */
fun awaitFetch() {
    // Up to 250 tries of 20 ms, about five seconds; it stops at once if the latest dialog is gone
    // or there never was one.
    for (attempt in 1..250) {
        shadowOf(Looper.getMainLooper()).idle()
        if (ShadowDialog.getLatestDialog()?.isShowing != true) break
        Thread.sleep(20)
    }
    // One more idle runs the fragment transactions committed alongside the dismissal.
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * Null whenever the visible fragment's view is not a TextView.
 */
val HomeActivity.visibleTitle: CharSequence?
    get() = (visibleTabFragment?.view as? TextView)?.text

/** Plays the device: a pending download of the given size. */
fun enqueueDownload(totalBytes: Long, address: String = "http://localhost/film.mp4") =
    DownloadManager.Request(Uri.parse(address)).also {
        // Robolectric numbers downloads from 0 in each test, so the first one enqueued is id 0.
        RuntimeEnvironment.getApplication().getSystemService(DownloadManager::class.java)!!.enqueue(it)
        it.moveTo(DownloadManager.STATUS_PENDING, 0)
        shadowOf(it).totalSize = totalBytes
    }

/**
 * The default keeps the current byte count, so moveTo(STATUS_PAUSED) changes only the status.
 */
fun DownloadManager.Request.moveTo(status: Int, bytes: Long = shadowOf(this).bytesSoFar) {
    shadowOf(this).status = status
    shadowOf(this).bytesSoFar = bytes
}

/** One refresh of the download states, and what it posts to the main thread. */
fun pollDownloads() {
    // The refresher's looper is idled next so anything refresh() queued there runs, then the main
    // looper for the UI changes the callbacks post.
    DownloadStateRefresher.refresh()
    shadowOf(DownloadStateRefresher.looper).idle()
    shadowOf(Looper.getMainLooper()).idle()
}

class RecordingListener : DownloadStateListener {
    val calls = mutableListOf<Pair<String, DownloadState>>()
    override fun onDownloadStart(downloadState: DownloadState) { calls += "start" to downloadState }
    override fun onDownloadPause(downloadState: DownloadState) { calls += "pause" to downloadState }
    override fun onDownloadComplete(downloadState: DownloadState) { calls += "complete" to downloadState }
    override fun onDownloadFailure(downloadState: DownloadState) { calls += "failure" to downloadState }
    override fun onProgressChange(downloadState: DownloadState) { calls += "progress" to downloadState }
}
