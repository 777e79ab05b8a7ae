/*
 * Adapter for purchases that registers each bound attributes object implementing Observer with a
 * private Observable. It also lets download code find the wrapper of an issue container by its
 * download id.
 */
package com.evdarix.standalone.app.giepresse.recycler

import android.content.Context

import com.evdarix.standalone.app.giepresse.app.RecyclerRealmObserver
import com.talvovel.recyclerview.attributes.SmartRecyclerAttributes
import com.talvovel.recyclerview.wrapper.SmartRecyclerViewWrapper

import java.util.Observable
import java.util.Observer

class PurchasesDiffUtilRecyclerAdapter(context: Context) : SimpleDiffUtilAdapter(context), RecyclerRealmObserver.DownloadContainerAdapter {

	// Always reports a change so that every notification reaches the observers
	private var observable: Observable = object : Observable() {
		override fun hasChanged(): Boolean {
			return true
		}
	}


	override fun onBindViewHolder(smartRecyclerAttributes: SmartRecyclerAttributes<*>,
								  position: Int) {
		super.onBindViewHolder(smartRecyclerAttributes, position)
		if (smartRecyclerAttributes is Observer) {
			// Observable.addObserver ignores an observer that is already registered, so rebinding
			// the same holder does not add it twice.
			observable.addObserver(smartRecyclerAttributes)
		}
	}

	/**
	 * A null id returns null at once; otherwise the result is the first wrapper whose
	 * IssueContainer has an equal downloadId, or null if none match or wrappers is null.
	 */
	override fun getItemWrapperWithDownloadId(downloadId: String?): SmartRecyclerViewWrapper<*>? {
		if (downloadId == null) {
			return null
		}
		return wrappers?.filter { w -> w.businessObject is MyPurchasesWrappers.IssueContainer }
			?.firstOrNull { w ->
				val downloadContainer = w.businessObject as? MyPurchasesWrappers.IssueContainer
				downloadId == downloadContainer?.downloadId
			}
	}
}
