/*
 * Diff-based adapter base that compares old and new wrapper lists with ListDiffUtilCallback. It
 * adds helpers that change the wrapper list and then notify the matching range.
 */
package com.evdarix.standalone.app.giepresse.recycler

import android.content.Context

import com.talvovel.recyclerview.adapter.DiffUtilSmartRecyclerAdapter
import com.talvovel.recyclerview.attributes.SmartRecyclerAttributes
import com.talvovel.recyclerview.wrapper.SmartRecyclerViewWrapper

open class SimpleDiffUtilAdapter(context: Context) : DiffUtilSmartRecyclerAdapter(context) {

	override fun <T : SmartDiffUtilCallback?> getDiffUtilCallback(oldWrappers: List<SmartRecyclerViewWrapper<*>>,
																  newWrappers: List<SmartRecyclerViewWrapper<*>>): T {
		// Unchecked cast: the caller's T must be a type that ListDiffUtilCallback satisfies, or
		// the failure surfaces where the result is used.
		return ListDiffUtilCallback(oldWrappers, newWrappers) as T
	}

	override fun onBindViewHolderCustom(attributes: SmartRecyclerAttributes<*>,
										position: Int,
										payload: Any?): Boolean {
		// Returns false for every position and payload and adds no partial binding of its own.
		return false
	}

	/**
	 * The position must lie within wrappers or removeAt throws; notification follows the removal,
	 * so the adapter sees the new count.
	 */
	fun removeItemAndNotify(position: Int) {
		wrappers.removeAt(position)
		notifyItemRemoved(position)
	}

	fun removeAllAndNotify() {
		// Size is read before clearing, since it is zero afterwards; for example, 5 wrappers
		// notifies removal of positions 0 to 4.
		val size = wrappers.size
		wrappers.clear()
		notifyItemRangeRemoved(0, size)
	}

	class ListDiffUtilCallback(oldWrappers: List<SmartRecyclerViewWrapper<*>>,
							   newWrappers: List<SmartRecyclerViewWrapper<*>>) :
		SmartDiffUtilCallback(oldWrappers, newWrappers) {


		// Same non-null payload for every changed item
		override fun getChangePayloadCustom(oldItemPosition: Int,
											newItemPosition: Int,
											oldItem: Any?,
											newItem: Any?): Any {
			return 1
		}

	}
}
