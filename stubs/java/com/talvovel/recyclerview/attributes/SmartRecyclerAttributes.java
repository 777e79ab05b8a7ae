// Replacement for the maker's recyclerview library (com.talvovel.recyclerview), written from its callers:
// the view holder that a wrapper creates for its row.
package com.talvovel.recyclerview.attributes;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The adapter calls {@link #update(Object, boolean)} on every bind; {@link #onBusinessObjectUpdated(Object, boolean)}
 * runs only when the bound object is another instance than the last one, or when forced.
 */
public class SmartRecyclerAttributes<BusinessObjectClass>
    extends RecyclerView.ViewHolder
{

  /**
   * The identity hash of the last bound business object, -1 before the first bind; it is updated after
   * {@link #onBusinessObjectUpdated(Object, boolean)}, which may thus compare it with the new object.
   */
  protected long businessObjectIdentifier = -1;

  /**
   * The category that the row's broadcasts carry; the adapter sets its own before each bind.
   */
  protected String intentFilterCategory;

  public SmartRecyclerAttributes(View itemView)
  {
    super(itemView);
  }

  public Context getContext()
  {
    return itemView.getContext();
  }

  public String getIntentFilterCategory()
  {
    return intentFilterCategory;
  }

  public void setIntentFilterCategory(String intentFilterCategory)
  {
    this.intentFilterCategory = intentFilterCategory;
  }

  public void update(BusinessObjectClass businessObject, boolean forceUpdate)
  {
    final long identifier = System.identityHashCode(businessObject);
    final boolean hasChanged = identifier != businessObjectIdentifier;
    if (forceUpdate == true || hasChanged == true)
    {
      onBusinessObjectUpdated(businessObject, hasChanged);
    }
    businessObjectIdentifier = identifier;
  }

  public void onBusinessObjectUpdated(BusinessObjectClass businessObject, boolean hasChanged)
  {
  }

}
