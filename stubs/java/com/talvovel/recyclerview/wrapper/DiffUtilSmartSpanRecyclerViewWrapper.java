// Replacement for the maker's recyclerview library (com.talvovel.recyclerview), written from its callers:
// a DiffUtil row covering a given number of grid columns.
package com.talvovel.recyclerview.wrapper;

public abstract class DiffUtilSmartSpanRecyclerViewWrapper<BusinessObjectClass>
    extends DiffUtilSmartRecyclerViewWrapper<BusinessObjectClass>
{

  private final int spanSize;

  public DiffUtilSmartSpanRecyclerViewWrapper(BusinessObjectClass businessObject, int type, int layoutResourceId, int spanSize)
  {
    super(businessObject, type, layoutResourceId);
    this.spanSize = spanSize;
  }

  public int getSpanSize()
  {
    return spanSize;
  }

}
