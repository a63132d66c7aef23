/*
 * Launches the home with different links and checks which screens open, how the splash and loading
 * dialog end, and when the gate is tried instead. Titles come from the content server launchHome
 * starts; fetches finish on a worker thread, so each case waits with awaitFetch before advancing
 * simulated time.
 */
package tv.vhx.home

import android.os.Looper
import android.view.View
import io.branch.referral.BranchError
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import tv.vhx.*
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class HomeActivityInitBranchListenerTest {

    /**
     * The title HomeActivityInitBranchRunnable's gate screen shows, from R.string.gate.
     */
    private val gate = "Subscribe to watch this and more."

    private fun splashShown(activity: HomeActivity) = activity.requireViewById<View>(R.id.splash).visibility == View.VISIBLE

    private fun idleFor(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    @Test
    fun collectionAndVideoLinkOpensBothWithTheirFetchedTitles() {
        val activity = launchHome("stream://collection/12/video/34").get()
        awaitFetch()

        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertEquals("Summit at Dawn", activity.visibleTitle)
        // Popping the video reveals the collection beneath it, proving the order they were pushed
        // in.
        activity.fragmentManager.popBackStackImmediate()
        assertEquals("Mountain Trails", activity.visibleTitle)
    }

    @Test
    fun branchLinkDataOpensItsItemAndDismissesTheSplashWithoutTheGate() {
        val video = launchHome("https://example.app.link/a?video=7").get()
        awaitFetch()
        // 1.5 s is past the gate's delay, so the title still being Coral Reefs shows the Branch
        // data kept the gate from opening.
        idleFor(1500)
        assertEquals("Coral Reefs", video.visibleTitle)
        assertFalse(splashShown(video))

        val collection = launchHome("https://example.app.link/b?collection=42").get()
        awaitFetch()
        assertEquals("Ocean Life", collection.visibleTitle)
    }

    @Test
    fun aPathAlreadyFollowedIsIgnored() {
        val home = launchHome("stream://video/7")
        awaitFetch()

        // Stop and restart run onStart, and so a Branch session, a second time with the same link.
        home.pause().stop().restart().start().resume()

        // One dialog ever shown and one screen pushed: the second session opened nothing.
        assertEquals(1, ShadowDialog.getShownDialogs().size)
        assertEquals(1, home.get().fragmentManager.backStackEntryCount)
    }

    @Test
    fun anUnparsableIdOrABranchErrorTriesTheGateAfterADelay() {
        val unparsable = launchHome("stream://video/seven").get()
        // Nothing at 1400 ms but the gate by 1500 ms, so its delay falls between the two.
        idleFor(1400)
        assertEquals(null, unparsable.visibleTitle)
        assertTrue(splashShown(unparsable))
        idleFor(100)
        assertEquals(gate, unparsable.visibleTitle)
        assertFalse(splashShown(unparsable))

        val failed = launchHome("https://example.app.link/a?video=7").get()
        awaitFetch()
        // Calls the listener directly with an error, as a failed Branch session would report.
        HomeActivityInitBranchListener(failed).onInitFinished(null, BranchError("offline"))
        idleFor(1500)
        assertEquals(gate, failed.visibleTitle)
    }
}
