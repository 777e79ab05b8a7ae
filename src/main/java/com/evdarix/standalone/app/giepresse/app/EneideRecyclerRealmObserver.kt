/*
 * Keeps the download state stored on purchase list containers in step with Realm changes, and
 * always does so before the base observer runs. A deleted download clears the container's download
 * info. A progress event stores a detached copy of the record. The base update then sees the new
 * value.
 */
package com.evdarix.standalone.app.giepresse.app

import com.evdarix.standalone.app.giepresse.bo.DownloadInformation
import com.evdarix.standalone.app.giepresse.recycler.MyPurchasesWrappers
import com.talvovel.recyclerview.adapter.SmartRecyclerAdapter
import com.talvovel.recyclerview.wrapper.SmartRecyclerViewWrapper
import io.realm.Realm

class EneideRecyclerRealmObserver(adapter: SmartRecyclerAdapter) : RecyclerRealmObserver(adapter) {

  /**
   * Wrappers whose business object is not an IssueContainer go straight to the base class
   * unchanged.
   */
  override fun updateDeletedDownload(wrapper: SmartRecyclerViewWrapper<*>) {
    (wrapper.businessObject as? MyPurchasesWrappers.IssueContainer)?.downloadInfo = null
    super.updateDeletedDownload(wrapper)
  }

  /**
   * Realm objects are copied out before the realm is closed, so the container keeps a detached
   * copy.
   */
  override fun updateProgressDownload(wrapper: SmartRecyclerViewWrapper<*>, information: DownloadInformation) {
    val container = wrapper.businessObject as? MyPurchasesWrappers.IssueContainer
    if (container != null) {
      val realm = Realm.getDefaultInstance()
      container.downloadInfo = realm.copyFromRealm(information)
      realm.close()
    }
    super.updateProgressDownload(wrapper, information)
  }

}
