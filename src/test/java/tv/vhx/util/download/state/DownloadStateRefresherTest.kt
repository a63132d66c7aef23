/*
 * Drives DownloadStateRefresher end to end through fake DownloadManager entries: each moveTo
 * changes a download's status or bytes, and each pollDownloads is one refresh whose callbacks are
 * delivered before the next assertion. The first two tests read the lines the activity writes into
 * lists tab 1's text; the third swaps in a RecordingListener to see the raw states and their
 * reason codes. State kept in the refresher object outlives a test, hence the reflection in
 * forgetDownloads.
 */
package tv.vhx.util.download.state

import android.app.DownloadManager.*
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import android.widget.TextView
import org.junit.Assert.*
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import tv.vhx.*
import tv.vhx.home.HomeActivity

@RunWith(RobolectricTestRunner::class)
class DownloadStateRefresherTest {

    private val HomeActivity.downloads get() = requireViewById<TextView>(R.id.downloads)

    @Test
    fun aDownloadIsReportedAsItRunsAndCompletesOnListsTabOne() {
        // Enqueued before launch, pending with 0 bytes; it is first reported as a start, whose
        // line reads as running.
        val download = enqueueDownload(100)
        val activity = launchHome().get()
        pollDownloads()
        assertEquals("Download 0: running, 0 of 100 bytes", activity.downloads.text.toString())
        // Two progress steps, but only the latest line per id is kept, so the 40 no longer shows.
        download.moveTo(STATUS_RUNNING, 40)
        pollDownloads()
        download.moveTo(STATUS_RUNNING, 80)
        pollDownloads()
        assertEquals("Download 0: running, 80 of 100 bytes", activity.downloads.text.toString())

        download.moveTo(STATUS_SUCCESSFUL, 100)
        pollDownloads()
        // This poll gets no ids: the activity now leaves the completed id out of downloadIds.
        pollDownloads()
        assertEquals(View.VISIBLE, activity.requireViewById<View>(R.id.lists_badge).visibility)
        // performClick runs the listener at once: tab 1 shows the downloads text and clears the
        // badge.
        activity.requireViewById<View>(R.id.lists_tab_1).performClick()
        assertEquals(View.VISIBLE, activity.downloads.visibility)
        assertEquals("Download 0: complete", activity.downloads.text.toString())
    }

    @Test
    fun aPausedDownloadResumesAsProgressAndAFailureIsShown() {
        val download = enqueueDownload(100)
        val activity = launchHome().get()
        download.moveTo(STATUS_RUNNING, 10)
        pollDownloads()
        download.moveTo(STATUS_PAUSED)
        pollDownloads()
        assertEquals("Download 0: paused", activity.downloads.text.toString())
        download.moveTo(STATUS_RUNNING, 30)
        pollDownloads()
        assertEquals("Download 0: running, 30 of 100 bytes", activity.downloads.text.toString())
        download.moveTo(STATUS_FAILED)
        pollDownloads()
        assertEquals("Download 0: failed", activity.downloads.text.toString())
    }

    @Test
    fun aPendingDownloadsReasonFollowsTheConnection() {
        // Launched so the refresher has the activity as its provider; the listener is replaced
        // just below.
        launchHome()
        val listener = RecordingListener()
        DownloadStateRefresher.setDownloadStateListener(listener)
        val connectivity = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java))
        // One download per network state, Wi-Fi, none and mobile, each enqueued and polled while
        // that network is active.
        val downloads = listOf(ConnectivityManager.TYPE_WIFI, null, ConnectivityManager.TYPE_MOBILE).map { type ->
            connectivity.setActiveNetworkInfo(type?.let {
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, it, 0, true, NetworkInfo.State.CONNECTED)
            })
            enqueueDownload(100).also { pollDownloads() }
        }

        // Index by index with the networks above: Wi-Fi gives PAUSED_WAITING_TO_RETRY, no network
        // PAUSED_WAITING_FOR_NETWORK, mobile PAUSED_QUEUED_FOR_WIFI.
        val reasons = listOf(PAUSED_WAITING_TO_RETRY, PAUSED_WAITING_FOR_NETWORK, PAUSED_QUEUED_FOR_WIFI)
        // Each download was polled right after it was enqueued, so exactly three start calls
        // precede the failures.
        assertEquals(reasons.map { "start" to it }, listener.calls.map { (call, state) -> call to state.reason })
        // The provider still lists them once they have failed; they are reported once.
        downloads.forEach { it.moveTo(STATUS_FAILED) }
        pollDownloads()
        pollDownloads()
        assertEquals(List(3) { "failure" }, listener.calls.drop(3).map { it.first })
    }

    /** Robolectric numbers each test's downloads from 0 again, so the refresher forgets the last test's. */
    @After
    fun forgetDownloads() {
        // Reflection because downloadStates is private to the refresher object; get(null) works
        // since an object's fields are static.
        val states = DownloadStateRefresher.javaClass.getDeclaredField("downloadStates").apply { isAccessible = true }
        (states.get(null) as MutableMap<*, *>).clear()
    }
}
