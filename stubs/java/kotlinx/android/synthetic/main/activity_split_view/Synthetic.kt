// Replacement for Kotlin Android Extensions' synthetic views of layout activity_split_view (plugin removed from Kotlin, not served):
// each property looks its view up by the id of the same name (resolved by name, so the layout's ids need not exist to compile).
package kotlinx.android.synthetic.main.activity_split_view

import android.app.Activity
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import kotlinx.android.synthetic.SyntheticIds

val Activity.segmentControl: TabLayout get() = SyntheticIds.find(window.decorView, "segmentControl")
/**
 * Throws without a fragment view, where the plugin gave null; no view cache.
 */
val Fragment.segmentControl: TabLayout get() = SyntheticIds.find(requireView(), "segmentControl")
val Activity.recyclerView: RecyclerView get() = SyntheticIds.find(window.decorView, "recyclerView")
val Fragment.recyclerView: RecyclerView get() = SyntheticIds.find(requireView(), "recyclerView")
val Activity.toolBar: Toolbar get() = SyntheticIds.find(window.decorView, "toolBar")
val Fragment.toolBar: Toolbar get() = SyntheticIds.find(requireView(), "toolBar")
val Activity.rootView: ConstraintLayout get() = SyntheticIds.find(window.decorView, "rootView")
val Fragment.rootView: ConstraintLayout get() = SyntheticIds.find(requireView(), "rootView")
