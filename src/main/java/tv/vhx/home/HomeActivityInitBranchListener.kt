/*
 * Handles the result of Branch session initialization for HomeActivity by reading the referring
 * parameters and opening the collection, video, or collection-and-video pair they point to. Each
 * navigation clears the activity's navigation stack and shows a loading dialog before fetching.
 * For non-Branch links, the followed path is stored on the activity, and the same path is not
 * opened twice in a row. Afterwards it decides whether to try the IAS gate. On an error, a parse
 * failure, or a link not clicked through Branch, it posts HomeActivityInitBranchRunnable after 1.5
 * seconds; otherwise it dismisses the splash screen.
 */
package tv.vhx.home

import android.os.Handler
import io.branch.referral.Branch
import io.branch.referral.BranchError
import org.json.JSONException
import org.json.JSONObject
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.extension.debugLog

internal class HomeActivityInitBranchListener(val activity: HomeActivity): Branch.BranchReferralInitListener {
    override fun onInitFinished(referringParams: JSONObject?, error: BranchError?) {
        var shouldTryToLaunchIASGate = false

        if (error == null) {
            try {
                // The collection and video keys are read only when +non_branch_link is absent.
                if (referringParams!!.has("+non_branch_link")) {
                    val nonBranchLink = referringParams.getString("+non_branch_link")
                    // Skips the scheme and three more characters, as in "://", leaving only the
                    // path.
                    val index = VHXApplication.getString(R.string.scheme).length + 3
                    val deepLinkPath = nonBranchLink.substring(index)

                    // A path equal to the last one followed is skipped, so a repeated init does
                    // not reopen it.
                    if (activity.branchLinkFollowed != deepLinkPath) {
                        activity.branchLinkFollowed = deepLinkPath

                        if (deepLinkPath.contains("collection")) {
                            if (deepLinkPath.contains("video")) {
                                // For example, "collection/7/video/42" splits into id 7 at index 1
                                // and 42 as the last element.
                                val idArray = deepLinkPath.split("/")
                                val collectionId = idArray[1].toLong()
                                val videoId = idArray.last().toLong()
                                activity.clearNavigationStack()
                                activity.showLoadingDialog()
                                activity.fetchAndOpenCollectionAndVideo(collectionId, videoId)
                            } else {
                                // Dropping 11 characters removes "collection/", so "collection/7"
                                // gives 7.
                                val collectionId = deepLinkPath.drop(11).toLong()
                                activity.clearNavigationStack()
                                activity.showLoadingDialog()
                                activity.fetchAndOpenCollection(collectionId)
                            }
                        } else if (deepLinkPath.contains("video")) {
                            // Dropping 6 characters removes "video/", so "video/42" gives 42.
                            val videoId = deepLinkPath.drop(6).toLong()
                            activity.clearNavigationStack()
                            activity.showLoadingDialog()
                            activity.fetchAndOpenVideo(videoId)
                        }
                    }
                } else if (referringParams.has("collection")) {
                    val collectionId = referringParams.getLong("collection")
                    activity.clearNavigationStack()
                    activity.showLoadingDialog()
                    activity.fetchAndOpenCollection(collectionId)
                } else if (referringParams.has("video")) {
                    val videoId = referringParams.getLong("video")
                    activity.clearNavigationStack()
                    activity.showLoadingDialog()
                    activity.fetchAndOpenVideo(videoId)
                }

                // Only an explicit true value skips the gate.
                shouldTryToLaunchIASGate = if (referringParams.has("+clicked_branch_link")) {
                    // Check if it was a Branch Link or IASGate
                    !referringParams.getBoolean("+clicked_branch_link")
                } else {
                    // The following is not a Branch Link
                    true
                }

            } catch (e: NumberFormatException) {
                // Reached when an id in the path is not numeric; no navigation follows, and the
                // gate is tried.
                e.printStackTrace()
                shouldTryToLaunchIASGate = true
            } catch (e: JSONException) {
                e.printStackTrace()
                shouldTryToLaunchIASGate = true
            }

            HomeActivity.debugLog(referringParams.toString())

        } else {
            HomeActivity.debugLog("Branch Error: " + error.message)
            shouldTryToLaunchIASGate = true
        }

        // Set on every outcome, before choosing between the gate and dismissing the splash screen.
        activity.branchSessionStarted = true
        HomeActivity.debugLog("Should try to launch IAS Gate: $shouldTryToLaunchIASGate")

        if (shouldTryToLaunchIASGate) {
            // Uses the current thread's Looper, and the runnable is given this listener.
            Handler().postDelayed(HomeActivityInitBranchRunnable(this), 1500)
        } else {
            activity.dismissSplashScreen()
        }
    }
}
