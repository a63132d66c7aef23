// Stand-in for Branch's SDK (an attribution service that can't be reached here): initSession answers at
// once with the params Branch gives for the link. An http(s) link is a Branch link, its query its data.
package io.branch.referral

import android.app.Activity
import android.net.Uri
import org.json.JSONObject

class Branch private constructor() {

    interface BranchReferralInitListener {
        fun onInitFinished(referringParams: JSONObject?, error: BranchError?)
    }

    fun initSession(listener: BranchReferralInitListener, data: Uri?, activity: Activity): Boolean {
        val params = JSONObject()
        val isBranchLink = data?.scheme == "http" || data?.scheme == "https"
        if (isBranchLink) {
            data!!.queryParameterNames.forEach { params.put(it, data.getQueryParameter(it)) }
        } else if (data != null) {
            params.put("+non_branch_link", data.toString())
        }
        listener.onInitFinished(params.put("+clicked_branch_link", isBranchLink), null)
        return true
    }

    companion object {
        private val instance = Branch()

        /**
         * Returns the instance at once, unlike Branch's SDK, whose getInstance gives null until
         * getAutoInstance has created one.
         */
        @JvmStatic
        fun getInstance() = instance
    }
}

class BranchError(val message: String)
