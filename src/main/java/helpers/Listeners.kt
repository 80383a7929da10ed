/*
 * Adapter bases: TabSelectedListener stubs unselect and reselect, so implementers only have to
 * write onTabSelected.
 */
package helpers

import android.view.GestureDetector
import com.google.android.material.tabs.TabLayout

open class SwipeGestureListener : GestureDetector.SimpleOnGestureListener()

interface TabSelectedListener : TabLayout.OnTabSelectedListener {
    override fun onTabUnselected(tab: TabLayout.Tab) {}

    override fun onTabReselected(tab: TabLayout.Tab) {}
}
