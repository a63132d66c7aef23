/*
 * A LinearLayout whose items each map to a badge view by id; showing or hiding a badge only flips
 * that view's visibility.
 */
package tv.vhx.home

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import tv.vhx.R

/**
 * The home's tab bar. Each item has a notification badge, a small dot next to it.
 */
class HomeTabBar(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    enum class HomeTabBarItem(val badgeId: Int) {
        LISTS(R.id.lists_badge)
    }

    fun showNotificationBadge(item: HomeTabBarItem) {
        // requireViewById throws if the layout lacks the item's badge view.
        requireViewById<View>(item.badgeId).visibility = View.VISIBLE
    }

    fun hideNotificationBadge(item: HomeTabBarItem) {
        requireViewById<View>(item.badgeId).visibility = View.GONE
    }
}
