/*
 * Its view is a single TextView made in code, with no layout, filled from the TITLE argument.
 */
package tv.vhx.home

import android.app.Fragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView

/**
 * A screen opened on the home's navigation stack: it shows its title.
 */
class ItemFragment : Fragment() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?) =
        TextView(activity).apply { text = arguments.getString(TITLE) }

    companion object {
        const val TITLE = "title"
    }
}
