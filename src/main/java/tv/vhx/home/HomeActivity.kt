/*
 * Hosts the home: the lists fragment at the root of the content container, screens pushed over it
 * on the back stack, the tab bar's badge and the splash. In onCreate it registers with
 * DownloadStateRefresher as both the source of download ids and the listener for their states,
 * then starts the refresher. Those callbacks come from the refresher's thread, so every view
 * change they cause is posted with runOnUiThread. Ids reported complete or failed go into
 * finishedDownloadIds, which the id source then leaves out.
 */
package tv.vhx.home

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.app.DownloadManager
import android.app.Fragment
import android.app.FragmentManager
import android.os.Bundle
import android.os.Handler
import android.view.View
import io.branch.referral.Branch
import org.json.JSONObject
import tv.vhx.R
import tv.vhx.extension.debugLog
import tv.vhx.lists.ListsFragment
import tv.vhx.util.download.state.DownloadState
import tv.vhx.util.download.state.DownloadStateRefresher
import java.net.URL
import kotlin.concurrent.thread

/**
 * The home: the lists screen at the root of its navigation stack, the tab bar, and a splash over them.
 */
class HomeActivity : Activity(), DownloadStateRefresher.DownloadListProvider,
    DownloadStateRefresher.DownloadStateListener {

    companion object

    var branchLinkFollowed: String? = null

    var branchSessionStarted = false

    /**
     * The fragment filling R.id.content, either the lists fragment or the top pushed screen; null
     * until onCreate's transaction has run.
     */
    val visibleTabFragment: Fragment?
        get() = fragmentManager.findFragmentById(R.id.content)

    /**
     * Invoked with true when a download completes and with false when ListsFragment selects its
     * tab 1.
     */
    internal lateinit var badgeObserver: HomeActivityBadgeObserver

    /**
     * Kept for the activity's life, so download lines gather in it even while a pushed screen
     * covers it.
     */
    private val listsFragment = ListsFragment()

    private var loadingDialog: Dialog? = null

    // Downloads reported as complete or failed; touched only on the refresher's thread.
    private val finishedDownloadIds = mutableSetOf<Long>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        badgeObserver = HomeActivityBadgeObserver(requireViewById(R.id.tab_bar), HomeTabBar.HomeTabBarItem.LISTS, this)
        requireViewById<View>(R.id.tab_lists).setOnClickListener { clearNavigationStack() }
        fragmentManager.beginTransaction().add(R.id.content, listsFragment).commit()

        // Set before the first refresh: without a provider the refresher logs an
        // InvalidStateException and reports nothing, as DownloadStateRefresherWithoutProviderTest
        // checks.
        DownloadStateRefresher.setDownloadListProvider(this)
        DownloadStateRefresher.setDownloadStateListener(this)
        // Read before start() changes it, so only the first start posts the initial refresh below.
        val started = DownloadStateRefresher.isAlive
        DownloadStateRefresher.start()
        if (!started) {
            // The first start() only queries the indexes: the first refresh waits for its looper.
            Handler(DownloadStateRefresher.looper).post { DownloadStateRefresher.refresh() }
        }
    }

    override fun onStart() {
        super.onStart()
        // Runs on every start, so a restart asks Branch again with the same data;
        // aPathAlreadyFollowedIsIgnored checks that nothing opens twice.
        Branch.getInstance().initSession(HomeActivityInitBranchListener(this), intent.data, this)
    }

    fun clearNavigationStack() {
        fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
    }

    fun showLoadingDialog() {
        loadingDialog = AlertDialog.Builder(this).setMessage(R.string.loading).setCancelable(false).show()
    }

    fun dismissSplashScreen() {
        requireViewById<View>(R.id.splash).visibility = View.GONE
    }

    fun fetchAndOpenCollection(collectionId: Long) = fetchAndOpen("collections/$collectionId")

    fun fetchAndOpenVideo(videoId: Long) = fetchAndOpen("videos/$videoId")

    /**
     * Collection 12 and video 34 push Mountain Trails, then Summit at Dawn on top, so back returns
     * to the collection.
     */
    fun fetchAndOpenCollectionAndVideo(collectionId: Long, videoId: Long) =
        fetchAndOpen("collections/$collectionId", "videos/$videoId")

    /**
     * Fetches each item's title off the main thread, then opens them in order, or nothing if one fails.
     */
    private fun fetchAndOpen(vararg paths: String) {
        val api = getString(R.string.content_api)
        // A worker thread, since readText blocks and Android refuses network access on the main
        // thread.
        thread {
            val titles = try {
                // All or nothing: a failed request, unparsable JSON or a missing title throws and
                // drops every title.
                paths.map { JSONObject(URL(api + it).readText()).getString("title") }
            } catch (e: Exception) {
                debugLog("Fetching ${paths.joinToString()} failed", e)
                null
            }
            runOnUiThread {
                loadingDialog?.dismiss()
                // Pushed in path order, the last ending on top; when titles is null only the
                // dialog is dismissed.
                titles?.forEach { openScreen(it) }
            }
        }
    }

    fun openScreen(title: String) {
        debugLog("Opening $title")
        val screen = ItemFragment().apply { arguments = Bundle().apply { putString(ItemFragment.TITLE, title) } }
        fragmentManager.beginTransaction().replace(R.id.content, screen).addToBackStack(null).commit()
    }

    /**
     * Every id DownloadManager lists, in any status, minus those already reported finished: ids 0,
     * 1 and 2 with 1 finished give [0, 2].
     */
    override val downloadIds: LongArray
        get() = getSystemService(DownloadManager::class.java)!!.query(DownloadManager.Query()).use { cursor ->
            val ids = mutableListOf<Long>()
            while (cursor.moveToNext()) {
                ids += cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_ID))
            }
            (ids - finishedDownloadIds).toLongArray()
        }

    override fun onDownloadStart(downloadState: DownloadState) = showDownload(downloadState, R.string.download_running)

    override fun onProgressChange(downloadState: DownloadState) = showDownload(downloadState, R.string.download_running)

    override fun onDownloadPause(downloadState: DownloadState) = showDownload(downloadState, R.string.download_paused)

    override fun onDownloadComplete(downloadState: DownloadState) {
        // Recorded first so later id lists leave it out and it is reported finished once.
        finishedDownloadIds += downloadState.downloadId
        showDownload(downloadState, R.string.download_complete)
        runOnUiThread { badgeObserver(true) }
    }

    override fun onDownloadFailure(downloadState: DownloadState) {
        finishedDownloadIds += downloadState.downloadId
        showDownload(downloadState, R.string.download_failed)
    }

    private fun showDownload(downloadState: DownloadState, resId: Int) {
        // The format gets id, bytes so far and total; a running line reads as in the tests,
        // Download 0: running, 80 of 100 bytes.
        val line = getString(resId, downloadState.downloadId, downloadState.bytesDownloaded, downloadState.totalBytes)
        debugLog(line)
        // ListsFragment keeps one line per id, so each new state replaces that download's previous
        // line.
        runOnUiThread { listsFragment.showDownload(downloadState.downloadId, line) }
    }
}
