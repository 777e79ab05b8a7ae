// Replacement for the maker's recyclerview library (com.talvovel.recyclerview), written from its callers:
// a row covering a given number of grid columns.
package com.talvovel.recyclerview.wrapper;

public abstract class SmartSpanRecyclerViewWrapper<BusinessObjectClass>
    extends SmartRecyclerViewWrapper<BusinessObjectClass>
{

  private final int spanSize;

  public SmartSpanRecyclerViewWrapper(BusinessObjectClass businessObject, int type, int layoutResourceId, int spanSize)
  {
    super(businessObject, type, layoutResourceId);
    this.spanSize = spanSize;
  }

  public int getSpanSize()
  {
    return spanSize;
  }

}
