/*
 * Gives every category item wrapper the category_title_item layout, leaving each subclass to
 * supply identity, diffing and attributes.
 */
package com.evdarix.standalone.app.giepresse.recycler

import com.talvovel.recyclerview.wrapper.DiffUtilSmartSpanRecyclerViewWrapper

import fr.epresse.android.R

abstract class EneideCategoryItemWrapper<T>(businessObject: T, wrapperType: Int) :
    DiffUtilSmartSpanRecyclerViewWrapper<T>(businessObject, wrapperType, R.layout.category_title_item,1)
