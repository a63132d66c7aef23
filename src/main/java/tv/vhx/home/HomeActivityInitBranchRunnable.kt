/*
 * A Runnable for posting: it reaches the activity through the listener only when run, and does
 * nothing once that activity is finishing.
 */
package tv.vhx.home

import tv.vhx.R

/**
 * Tries the gate: opens the subscription gate screen over the home and dismisses the splash.
 */
internal class HomeActivityInitBranchRunnable(private val listener: HomeActivityInitBranchListener) : Runnable {
    override fun run() {
        val activity = listener.activity
        if (!activity.isFinishing) {
            activity.openScreen(activity.getString(R.string.gate))
            activity.dismissSplashScreen()
        }
    }
}
