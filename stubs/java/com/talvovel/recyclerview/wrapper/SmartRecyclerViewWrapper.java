// Replacement for the maker's recyclerview library (com.talvovel.recyclerview), written from its callers:
// one row of a list, its business object, its view type and its layout.
package com.talvovel.recyclerview.wrapper;

import android.content.Context;
import android.view.View;

/**
 * The type is the view type of the row: the adapter creates the holder of a type through a wrapper of that type.
 */
public abstract class SmartRecyclerViewWrapper<BusinessObjectClass>
{

  private final BusinessObjectClass businessObject;

  private final int type;

  private final int layoutResourceId;

  public SmartRecyclerViewWrapper(BusinessObjectClass businessObject, int type, int layoutResourceId)
  {
    this.businessObject = businessObject;
    this.type = type;
    this.layoutResourceId = layoutResourceId;
  }

  public BusinessObjectClass getBusinessObject()
  {
    return businessObject;
  }

  public int getType()
  {
    return type;
  }

  public int getLayoutResourceId()
  {
    return layoutResourceId;
  }

  /**
   * @return a {@link com.talvovel.recyclerview.attributes.SmartRecyclerAttributes} holding the views of the inflated row
   */
  public abstract Object extractNewViewAttributes(Context context, View view, BusinessObjectClass businessObject);

  /**
   * @return the stable id of the row: by default the type for no business object, else the identity of the business
   * object, so that each wrapper keeps its id wherever it moves
   */
  public long getId(BusinessObjectClass businessObject)
  {
    return businessObject == null ? type : System.identityHashCode(businessObject);
  }

  public long getId()
  {
    return getId(businessObject);
  }

}
