/*
 * Binds a category item's views. Each business-object update sets the cover image, replaces the
 * click listener with one bound to that object, then sets the cover text. Subclasses supply all
 * three steps.
 */
package com.evdarix.standalone.app.giepresse.recycler

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.talvovel.recyclerview.attributes.SmartRecyclerAttributes

import fr.epresse.android.R

abstract class EneideCategoryItemAttributes<T>(containerView: View) : SmartRecyclerAttributes<T>(containerView) {

    /**
     * Views are looked up once at construction. A layout lacking any of these ids fails the
     * non-null assignment right away.
     */
    @JvmField
    val subContainer: View = containerView.findViewById(R.id.sub_container)
    val imageView: ImageView = containerView.findViewById(R.id.imageView)
    val coverText: TextView = containerView.findViewById(R.id.issueTitle)

    abstract fun setCoverText(businessObject: T)

    abstract fun setCoverImage(businessObject: T)

    abstract fun launchClickAction(businessObject: T)

    override fun onBusinessObjectUpdated(businessObject: T, newBusinessObject: Boolean) {
        setCoverImage(businessObject)
        itemView.setOnClickListener { launchClickAction(businessObject) }
        setCoverText(businessObject)
    }
}
