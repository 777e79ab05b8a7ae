// Replacement for Kotlin Android Extensions' synthetic views of layout fragment_article (plugin removed from Kotlin, not served):
// each property looks its view up by the id of the same name (resolved by name, so the layout's ids need not exist to compile).
// recyclerView is the layout's PagerRecyclerView, typed as the RecyclerView that the callers use.
package kotlinx.android.synthetic.main.fragment_article.view

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import kotlinx.android.synthetic.SyntheticIds

val View.recyclerView: RecyclerView get() = SyntheticIds.find(this, "recyclerView")
