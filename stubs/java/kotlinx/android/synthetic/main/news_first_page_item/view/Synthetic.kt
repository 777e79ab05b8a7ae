// Replacement for Kotlin Android Extensions' synthetic views of layout news_first_page_item (plugin removed from Kotlin, not served):
// each property looks its view up by the id of the same name (resolved by name, so the layout's ids need not exist to compile).
package kotlinx.android.synthetic.main.news_first_page_item.view

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import kotlinx.android.synthetic.SyntheticIds

val View.newsFirstPageTitle: TextView get() = SyntheticIds.find(this, "newsFirstPageTitle")
val View.imageView: ImageView get() = SyntheticIds.find(this, "imageView")
val View.newsFirstPagePublicationImage: ImageView get() = SyntheticIds.find(this, "newsFirstPagePublicationImage")
