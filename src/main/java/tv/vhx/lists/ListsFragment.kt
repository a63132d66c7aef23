/*
 * Keeps one text line per download id and the selected tab index; every change funnels into
 * show(), which redraws the tab selection and the downloads text from that state. Lines can arrive
 * before the view exists: show() skips until there is one, and onViewCreated then draws everything
 * gathered so far. Choosing tab 1 also tells the host's badge observer to hide the badge.
 */
package tv.vhx.lists

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import tv.vhx.R
import tv.vhx.home.HomeActivity

/**
 * The lists screen, with two tabs; tab 1 is the downloads list, a line a download.
 */
class ListsFragment : Fragment() {

    var selectedTabIndex = 0
        private set

    /**
     * A LinkedHashMap: a repeated id overwrites its line but keeps its first position.
     */
    private val downloads = linkedMapOf<Long, String>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_lists, container, false)
        view.requireViewById<View>(R.id.lists_tab_0).setOnClickListener { selectTab(0) }
        view.requireViewById<View>(R.id.lists_tab_1).setOnClickListener { selectTab(1) }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        show()
    }

    private fun selectTab(index: Int) {
        selectedTabIndex = index
        if (index == 1) {
            (activity as HomeActivity).badgeObserver(false)
        }
        show()
    }

    fun showDownload(downloadId: Long, line: String) {
        downloads[downloadId] = line
        show()
    }

    private fun show() {
        val view = view ?: return
        view.requireViewById<View>(R.id.lists_tab_0).isSelected = selectedTabIndex == 0
        view.requireViewById<View>(R.id.lists_tab_1).isSelected = selectedTabIndex == 1
        view.requireViewById<TextView>(R.id.downloads).apply {
            text = downloads.values.joinToString("\n")
            visibility = if (selectedTabIndex == 1) View.VISIBLE else View.GONE
        }
    }
}
