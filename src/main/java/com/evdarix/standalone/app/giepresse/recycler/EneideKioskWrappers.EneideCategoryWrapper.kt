package com.evdarix.standalone.app.giepresse.recycler

import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evdarix.standalone.app.giepresse.bo.elvavia.CategoryItem
import com.talvovel.droid4me.app.Smartable
import com.talvovel.droid4me.support.v4.content.LocalBroadcastManager
import com.talvovel.recyclerview.attributes.SmartRecyclerAttributes
import com.talvovel.recyclerview.wrapper.DiffUtilSmartRecyclerViewWrapper

import fr.epresse.android.R

class EneideCategoryWrapper(businessObject: CategoryItem) : DiffUtilSmartRecyclerViewWrapper<CategoryItem>(
    businessObject,
    WrapperType.CATEGORY.ordinal,
    R.layout.kiosk_category_item
) {

    /**
     * Horizontal strip of publications for one category, with a button that opens the category
     * screen.
     */
    class EneideCategoryAttributes(view: View) : SmartRecyclerAttributes<CategoryItem>(view) {

        val wrappers: ArrayList<DiffUtilSmartRecyclerViewWrapper<*>> = ArrayList()

        val adapter: SimpleDiffUtilAdapter

        init {

            val linearLayoutManager = LinearLayoutManager(view.context, LinearLayoutManager.HORIZONTAL, false)

            // All three calls look up the same id; the id comes from the giepresse R class, not
            // fr.epresse.
            itemView.findViewById<RecyclerView>(com.evdarix.standalone.app.giepresse.R.id.recyclerView).layoutManager = linearLayoutManager
            itemView.findViewById<RecyclerView>(com.evdarix.standalone.app.giepresse.R.id.recyclerView).itemAnimator = DefaultItemAnimator()

            adapter = SimpleDiffUtilAdapter(context)

            itemView.findViewById<RecyclerView>(com.evdarix.standalone.app.giepresse.R.id.recyclerView).also {
                it.adapter = adapter
            }


            if (Smartable.log.isDebugEnabled) {
                Smartable.log.debug("Setting the RecyclerAdapter=" + adapter.hashCode())
            }
        }

        override fun onBusinessObjectUpdated(businessObject: CategoryItem, hasChanged: Boolean) {

            super.onBusinessObjectUpdated(businessObject, hasChanged)

            adapter.intentFilterCategory = intentFilterCategory
            itemView.findViewById<TextView>(com.evdarix.standalone.app.giepresse.R.id.title).text = businessObject.name

            itemView.findViewById<TextView>(com.evdarix.standalone.app.giepresse.R.id.categoryButton).setOnClickListener { view ->
                view.context?.let {
                    LocalBroadcastManager.getInstance(it).sendBroadcast(
                        Intent("openCategoryScreen")
                            .putExtra("categoryID", businessObject.categoryId)
                            .addCategory(intentFilterCategory)
                    )
                }
            }

            // Cleared so that repeated binds rebuild the list instead of adding to it.
            wrappers.clear()

            // Création des wrappers dans l'ordre des publications de la catégorie
            businessObject.publications?.forEach { publication ->
                wrappers.add(EneideKioskWrappers.PublicationWrapper(publication))
            }

            // on empile les sous-categories après la categorie mère
            businessObject.childs?.forEach { childCategoryItem ->
                childCategoryItem.publications?.forEach { publicationItem ->
                    wrappers.add(EneideKioskWrappers.PublicationWrapper(publicationItem))
                }
            }

            // The adapter diffs against its previous list, so a publication found in both parent
            // and child appears twice.
            adapter.setWrappersForDiffUtil(wrappers)

            if (Smartable.log.isDebugEnabled) {
                Smartable.log.debug("Updated RecyclerAdapter with hashcode=" + adapter.hashCode())
            }


        }
    }


    override fun extractNewViewAttributes(context: Context?, view: View, businessObjectClass: CategoryItem): SmartRecyclerAttributes<CategoryItem> {
        return EneideCategoryAttributes(view)
    }

    override fun getId(): Long {
        // The category id is the stable id, so it must be unique across the rows.
        return businessObject.categoryId
    }

    /**
     * Content changes are detected through CategoryItem.hashCode.
     */
    override fun getDiffUtilHashCode(): Long {
        return businessObject.hashCode().toLong()
    }

}
