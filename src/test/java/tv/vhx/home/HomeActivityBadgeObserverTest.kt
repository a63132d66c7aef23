/*
 * Feeds completed-download callbacks straight to the activity, bypassing DownloadManager, and
 * checks the lists badge while a pushed screen, lists tab 1 and lists tab 0 are shown in turn.
 */
package tv.vhx.home

import android.app.DownloadManager
import android.os.Looper
import android.view.View
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.vhx.*
import tv.vhx.util.download.state.DownloadState

@RunWith(RobolectricTestRunner::class)
class HomeActivityBadgeObserverTest {

    private val completed = DownloadState(0, DownloadManager.STATUS_SUCCESSFUL, 0, 100, 100)

    private fun HomeActivity.tap(id: Int) {
        requireViewById<View>(id).performClick()
        // A click may commit fragment transactions, which run only once the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private val HomeActivity.badge get() = requireViewById<View>(R.id.lists_badge).visibility

    @Test
    fun aCompletedDownloadShowsTheBadgeUnlessListsTabOneIsShown() {
        val activity = launchHome().get()
        activity.openScreen("Mountain Trails")
        shadowOf(Looper.getMainLooper()).idle()
        activity.onDownloadComplete(completed)
        assertEquals(View.VISIBLE, activity.badge)

        // The pushed screen replaced the lists view, so the lists tab must pop it before the lists
        // tabs can be clicked.
        activity.tap(R.id.tab_lists)
        activity.tap(R.id.lists_tab_1)
        assertEquals(View.GONE, activity.badge)
        activity.onDownloadComplete(completed)
        assertEquals(View.GONE, activity.badge)

        activity.tap(R.id.lists_tab_0)
        activity.onDownloadComplete(completed)
        assertEquals(View.VISIBLE, activity.badge)
    }
}
