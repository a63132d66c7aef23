/*
 * Callable that shows or hides one tab bar item's notification badge for a given flag, depending
 * on the visible tab fragment.
 */
package tv.vhx.home

import tv.vhx.lists.ListsFragment

internal class HomeActivityBadgeObserver(private val bar: HomeTabBar, private val item: HomeTabBar.HomeTabBarItem, private val activity: HomeActivity): (Boolean) -> Unit {

    override operator fun invoke(showBadge: Boolean) {
        val listsFragment = activity.visibleTabFragment as? ListsFragment
        // A visible ListsFragment on tab index 1 hides the badge; otherwise the flag decides.
        val shouldShowBadge =
                showBadge && listsFragment?.run { selectedTabIndex != 1 } ?: true

        if (shouldShowBadge) {
            bar.showNotificationBadge(item)
        } else {
            bar.hideNotificationBadge(item)
        }
    }
}
