// Replacement for Kotlin Android Extensions' synthetic views of layout kiosk_fragment (plugin removed from Kotlin, not served):
// each property looks its view up by the id of the same name (resolved by name, so the layout's ids need not exist to compile).
package kotlinx.android.synthetic.main.kiosk_fragment

import android.app.Activity
import android.view.View
import androidx.constraintlayout.widget.Group
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import kotlinx.android.synthetic.SyntheticIds

val Activity.swipeLayout: SwipeRefreshLayout get() = SyntheticIds.find(window.decorView, "swipeLayout")
/**
 * Throws without a fragment view; the plugin gave null there.
 */
val Fragment.swipeLayout: SwipeRefreshLayout get() = SyntheticIds.find(requireView(), "swipeLayout")
val Activity.recyclerView: RecyclerView get() = SyntheticIds.find(window.decorView, "recyclerView")
val Fragment.recyclerView: RecyclerView get() = SyntheticIds.find(requireView(), "recyclerView")
val Activity.premiumContainerGroup: Group get() = SyntheticIds.find(window.decorView, "premiumContainerGroup")
val Fragment.premiumContainerGroup: Group get() = SyntheticIds.find(requireView(), "premiumContainerGroup")
