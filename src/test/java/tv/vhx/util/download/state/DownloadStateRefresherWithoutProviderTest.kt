/*
 * Starts the refresher with no provider set and checks that it logs an InvalidStateException under
 * its own tag while the listener hears nothing, although a download is waiting.
 */
package tv.vhx.util.download.state

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import tv.vhx.*

/** A class of its own, so a JVM of its own, in which no provider has been set. */
@RunWith(RobolectricTestRunner::class)
class DownloadStateRefresherWithoutProviderTest {

    @Test
    fun withoutAProviderTheErrorIsLoggedAndNothingReported() {
        val listener = RecordingListener()
        DownloadStateRefresher.setDownloadStateListener(listener)
        enqueueDownload(100)
        DownloadStateRefresher.start()
        // Runs whatever start() queued on the refresher's looper before the explicit poll.
        shadowOf(DownloadStateRefresher.looper).idle()
        pollDownloads()

        val errors = ShadowLog.getLogsForTag("DownloadStateRefresher").mapNotNull { it.throwable }
        assertTrue(errors.any { it is DownloadStateRefresher.Exceptions.InvalidStateException })
        assertEquals(emptyList<Any>(), listener.calls)
    }
}
