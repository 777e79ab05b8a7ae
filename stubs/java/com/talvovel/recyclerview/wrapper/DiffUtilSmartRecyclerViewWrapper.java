// Replacement for the maker's recyclerview library (com.talvovel.recyclerview), written from its callers:
// a row that DiffUtil compares by id and by content hash.
package com.talvovel.recyclerview.wrapper;

public abstract class DiffUtilSmartRecyclerViewWrapper<BusinessObjectClass>
    extends SmartRecyclerViewWrapper<BusinessObjectClass>
{

  public DiffUtilSmartRecyclerViewWrapper(BusinessObjectClass businessObject, int type, int layoutResourceId)
  {
    super(businessObject, type, layoutResourceId);
  }

  /**
   * @return a hash of the row content: two rows with the same id and the same hash are not rebound
   */
  public abstract long getDiffUtilHashCode();

}
