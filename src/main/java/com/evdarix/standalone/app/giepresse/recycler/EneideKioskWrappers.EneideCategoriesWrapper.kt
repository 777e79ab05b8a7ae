package com.evdarix.standalone.app.giepresse.recycler

import android.content.Context
import android.view.View

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.evdarix.standalone.app.giepresse.bo.elvavia.CategoryItem
import com.talvovel.recyclerview.adapter.SmartRecyclerAdapter
import com.talvovel.recyclerview.attributes.SmartRecyclerAttributes
import com.talvovel.recyclerview.wrapper.DiffUtilSmartRecyclerViewWrapper
import com.talvovel.recyclerview.wrapper.SmartRecyclerViewWrapper

import fr.epresse.android.R

/**
 * Full-width row holding a grid of category sections; every attributes object it creates is added
 * to cleanableViews.
 */
class EneideCategoriesWrapper(
    businessObject: List<CategoryItem>,
    val  isPremiumKiosk:Boolean,
    val cleanableViews: MutableList<CleanableView>
) : DiffUtilSmartRecyclerViewWrapper<List<CategoryItem>>(
    businessObject,
    WrapperType.CATEGORIES.ordinal,
    R.layout.kiosk_categories_item
) {


    override fun extractNewViewAttributes(context: Context, view: View, businessObject: List<CategoryItem>): SmartRecyclerAttributes<List<CategoryItem>> {
        return CategoriesAttributes(view, isPremiumKiosk).also {
            cleanableViews.add(it)
        }
    }

    /**
     * The diff key is the list hash, so any change to the content counts as a change to the item.
     */
    override fun getDiffUtilHashCode() = businessObject.hashCode().toLong()

    /**
     * The same list hash is used as the stable id, so two rows with equal lists share an id.
     */
    override fun getId() = businessObject.hashCode().toLong()

    class CategoriesAttributes(view: View, val isPremiumKiosk: Boolean) :
        SmartRecyclerAttributes<List<CategoryItem>>(view),
        CleanableView {

        val wrappers: ArrayList<SmartRecyclerViewWrapper<*>> = ArrayList()

        val recyclerView: RecyclerView

        val smartRecyclerAdapter: SmartAdapterObservableAdapter

        init {

            recyclerView = view.findViewById(R.id.recyclerView)

            // Span is forced to full only when the parent is a staggered grid; under any other
            // layout manager it is left as is.
            if (itemView.layoutParams is StaggeredGridLayoutManager.LayoutParams) {
                ((itemView.layoutParams) as StaggeredGridLayoutManager.LayoutParams).isFullSpan = true
            }

            recyclerView.layoutManager = StaggeredGridLayoutManager(
                context.resources.getInteger(R.integer.Home_other_categories_grid_columns),
                RecyclerView.VERTICAL
            )

            recyclerView.itemAnimator = DefaultItemAnimator()

            smartRecyclerAdapter = SmartAdapterObservableAdapter(context)
            recyclerView.adapter = smartRecyclerAdapter

            // Fixed size means adapter changes never resize the inner grid; item layout alone
            // decides its size.
            recyclerView.setHasFixedSize(true)
        }

        override fun onBusinessObjectUpdated(businessObject: List<CategoryItem>, hasChanged: Boolean) {

            super.onBusinessObjectUpdated(businessObject, hasChanged)

            // Copied before the wrappers are built so that section clicks are sent with this row's
            // broadcast category.
            smartRecyclerAdapter.intentFilterCategory = intentFilterCategory

            wrappers.clear()

            // Sections are numbered 0..n-1 in list order, which lines up with the pattern indices
            // used by setPattern.
            var index = 0

            businessObject.forEach { categoryItem ->

                wrappers.add(
                    CategorySectionWrapper(
                        EneideKioskWrappers.CategorySectionBusinessObject(
                            index++,
                            categoryItem,
                            null,
                            isPremiumKiosk
                        )
                    )
                )

            }

            // Old wrappers are replaced in one step rather than diffed.
            smartRecyclerAdapter.updateWrappers(wrappers, SmartRecyclerAdapter.UpdateType.REMOVE_OLD_DATA_AT_ONCE)
        }

        override fun clean() {
        }

     }

}
