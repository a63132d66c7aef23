/*
 * Drives the home as a runnable demo under Robolectric: each of 60 steps sleeps real time so the
 * fetch and refresher threads can work, then advances the main looper's clock by 100 ms. A
 * download given by property changes status at fixed steps, and the final screen, texts, splash,
 * badge and open dialogs are printed with the log.
 */
package tv.vhx

import android.app.DownloadManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/**
 * The start, not a test (surefire's default run leaves its name out): HomeActivity from the launcher or
 * -Dlink=..., six seconds of its main looper, then its screen. -Ddownload=... plays DownloadManager's part.
 */
@RunWith(RobolectricTestRunner::class)
class Start {

    @Test
    fun start() {
        ShadowLog.stream = System.out
        // The property's value is the download's address, its size fixed at 1000 bytes.
        val download = System.getProperty("download")?.let { enqueueDownload(1000, it) }
        val activity = launchHome(System.getProperty("link")).get()

        for (tenth in 1..60) {
            // At the 15th step, about 1.4 s in, it runs at 400 of 1000 bytes; at the 30th it
            // completes.
            when (tenth) {
                15 -> download?.moveTo(DownloadManager.STATUS_RUNNING, 400)
                30 -> download?.moveTo(DownloadManager.STATUS_SUCCESSFUL, 1000)
            }
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }

        println("== screen: ${activity.visibleTabFragment?.javaClass?.simpleName}, ${activity.fragmentManager.backStackEntryCount} opened over the lists")
        println("texts: ${texts(activity.window.decorView)}")
        println("splash shown: ${activity.requireViewById<View>(R.id.splash).isShown}")
        println("lists badge shown: ${activity.requireViewById<View>(R.id.lists_badge).isShown}")
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach { println("dialog: ${texts(it.window!!.decorView)}") }
    }

    /**
     * Depth first; isShown is false under any hidden ancestor, so a hidden view skips its whole
     * subtree.
     */
    private fun texts(view: View): List<CharSequence> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text)
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
